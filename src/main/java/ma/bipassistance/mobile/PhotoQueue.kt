/*
 * Stores mission photos on disk as two files per entry and uploads them later, one at a time. The
 * .bin file holds the bytes, and the .json file holds the mission, the document type, an optional
 * replace id and a rejection counter. add writes both files, and list rebuilds QueuedPhoto objects
 * from them in name order. flush sends a snapshot of that list through uploadMissionPhoto,
 * starting each upload from the previous upload's callback. The shared flushing flag stops a
 * second flush from starting while one is running.
 */
package ma.bipassistance.mobile

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** File d'attente des photos de mission (sync différée). Une photo qui ne peut pas
 *  partir maintenant est stockée en local, puis envoyée par [flush]. */
object PhotoQueue {

    /**
     * An entry is deleted instead of retried once it has had this many rejected responses.
     */
    private const val MAX_REJECTED_ATTEMPTS = 5
    private val flushing = AtomicBoolean(false)

    private fun dir(context: Context): File =
        File(context.applicationContext.filesDir, "photo_queue").apply { mkdirs() }

    @Synchronized
    fun add(context: Context, missionId: Int, bytes: ByteArray, mime: String, fileName: String, documentType: String, replaceId: Int?): Boolean {
        return try {
            // Nom unique basé sur le temps pour préserver l'ordre d'ajout
            val id = "${System.currentTimeMillis()}_${(1000..9999).random()}"
            val d = dir(context)
            // The .bin is written before the .json, and list finds entries only through their
            // .json, so an entry shows up only once its metadata is on disk.
            File(d, "$id.bin").writeBytes(bytes)
            val meta = JSONObject()
                .put("mission_id", missionId)
                .put("mime", mime)
                .put("file_name", fileName)
                .put("document_type", documentType)
                .put("attempts", 0)
            if (replaceId != null) meta.put("replace_id", replaceId)
            File(d, "$id.json").writeText(meta.toString())
            true
        } catch (_: Exception) { false }
    }

    @Synchronized
    fun list(context: Context): List<QueuedPhoto> {
        val d = dir(context)
        val out = mutableListOf<QueuedPhoto>()
        d.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name }?.forEach { meta ->
            try {
                val id = meta.name.removeSuffix(".json")
                val binFile = File(d, "$id.bin")
                // Metadata whose .bin file is gone is deleted and skipped.
                if (!binFile.exists()) { meta.delete(); return@forEach }
                val m = JSONObject(meta.readText())
                out.add(QueuedPhoto(
                    id = id,
                    missionId = m.optInt("mission_id"),
                    mime = m.optString("mime", "image/jpeg"),
                    fileName = m.optString("file_name", "photo.jpg"),
                    documentType = m.optString("document_type", "autre"),
                    replaceId = if (m.has("replace_id")) m.optInt("replace_id") else null,
                    attempts = m.optInt("attempts", 0),
                    file = binFile
                ))
            } catch (_: Exception) { /* entrée illisible → ignorée */ }
        }
        return out
    }

    fun count(context: Context, missionId: Int? = null): Int =
        list(context).count { missionId == null || it.missionId == missionId }

    @Synchronized
    private fun remove(context: Context, id: String) {
        val d = dir(context)
        File(d, "$id.bin").delete()
        File(d, "$id.json").delete()
    }

    @Synchronized
    private fun bumpRejected(context: Context, item: QueuedPhoto) {
        val tries = item.attempts + 1
        // With attempts at 4, tries becomes 5 and the entry is removed instead of rewritten with
        // the new count.
        if (tries >= MAX_REJECTED_ATTEMPTS) { remove(context, item.id); return }
        // Persiste le compteur pour que l'abandon survive à un redémarrage de l'app
        try {
            val meta = File(dir(context), "${item.id}.json")
            val m = JSONObject(meta.readText()); m.put("attempts", tries); meta.writeText(m.toString())
        } catch (_: Exception) {}
    }

    fun flush(context: Context, token: String, onDone: (sent: Int, rejected: Int, remaining: Int) -> Unit) {
        val app = context.applicationContext
        if (token.isBlank()) return
        // A call made while another flush is running returns at once without calling onDone, as
        // does a call with a blank token or an empty queue.
        if (!flushing.compareAndSet(false, true)) return
        val items = list(app)
        if (items.isEmpty()) { flushing.set(false); return }
        var sent = 0
        var rejected = 0
        // Chaîne récursive : une photo à la fois
        fun next(i: Int) {
            // The remaining figure is recounted from disk, so it includes rejected entries still
            // under the limit and any photo added during the flush.
            if (i >= items.size) {
                flushing.set(false)
                onDone(sent, rejected, count(app))
                return
            }
            val item = items[i]
            // A .bin that cannot be read is dropped from the queue, and the chain moves on to the
            // next item.
            val bytes = try { item.file.readBytes() } catch (_: Exception) {
                remove(app, item.id); next(i + 1); return
            }
            uploadMissionPhoto(token, item.missionId, bytes, item.mime, item.fileName, item.documentType, item.replaceId) { r, fail ->
                when {
                    fail != null -> { flushing.set(false); onDone(sent, rejected, count(app)) } // erreur → on arrête, les photos restantes restent en file
                    r != null && r.optBoolean("success") -> { remove(app, item.id); sent++; next(i + 1) } // supprimée après succès uniquement
                    else -> { bumpRejected(app, item); rejected++; next(i + 1) } // sera retentée tant que la limite n'est pas atteinte
                }
            }
        }
        next(0)
    }
}
