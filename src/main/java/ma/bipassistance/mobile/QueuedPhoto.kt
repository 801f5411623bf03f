/*
 * Describes one queued photo as list reads it back from its .json metadata and its .bin file.
 */
package ma.bipassistance.mobile

import java.io.File

class QueuedPhoto(
    val id: String,
    val missionId: Int,
    val mime: String,
    val fileName: String,
    val documentType: String,
    val replaceId: Int?,
    val attempts: Int,
    val file: File
)
