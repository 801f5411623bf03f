/*
 * Builds the statistics section: a hub lets the user pick either a monthly report or driver
 * statistics. The report view fetches one month's figures through runApi and parses the JSON into
 * StatMonth and StatType values. It renders those as summary cards, a six-month bar chart and a
 * per-type breakdown. The same state can be exported as a one-page PDF on a worker thread, which
 * is then handed to a viewer. The PDF button works only after a successful load has filled both
 * the current and previous month.
 */
package ma.bipassistance.mobile

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.foundation.clickable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Calendar
import java.io.File
import java.util.Locale

/**
 * Accent colours shared by the cards, the chart legend and the bars; green or red is chosen by the
 * sign of the profit.
 */
private val StatOrange = Color(0xFFF28C28)
private val StatDark = Color(0xFF20242A)
private val StatRed = Color(0xFFB3261E)
private val StatGreen = Color(0xFF1E7B43)

/**
 * Arguments go in the order month, missions, revenue, mission_cost, fuel, profit. A null object or
 * missing keys give an empty month and zeros, so an absent section never throws.
 */
private fun parseStatMonth(o: JSONObject?) = StatMonth(
    o?.optString("month").orEmpty(),
    o?.optInt("missions") ?: 0,
    o?.optDouble("revenue", 0.0) ?: 0.0,
    o?.optDouble("mission_cost", 0.0) ?: 0.0,
    o?.optDouble("fuel", 0.0) ?: 0.0,
    o?.optDouble("profit", 0.0) ?: 0.0
)

/**
 * Uses French grouping with a comma decimal and two places, so 1234.5 becomes "1 234,50 MAD" with
 * a space-like group separator.
 */
internal fun statMad(v: Double): String = "%,.2f".format(Locale.FRANCE, v) + " MAD"

/** The last `n` calendar months as "YYYY-MM", newest first. */
private fun statMonths(n: Int): List<String> {
    // The calendar starts at now and steps back one month per element. Calendar.MONTH is
    // zero-based, hence the +1. Calendar.add rolls the year down, so a January is followed by the
    // previous year's December.
    val c = Calendar.getInstance()
    return (0 until n).map {
        // Locale.US keeps the digits ASCII, so the string can be used unchanged as the month query
        // parameter.
        val s = String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        c.add(Calendar.MONTH, -1)
        s
    }
}

/**
 * Underscores and hyphens become spaces, then the first letter is capitalised, so
 * "depannage_lourd" gives "Depannage lourd". A blank key falls back to "Autre".
 */
internal fun statKindLabel(k: String): String {
    val t = k.replace('_', ' ').replace('-', ' ').trim()
    return if (t.isEmpty()) "Autre" else t.replaceFirstChar { it.uppercase() }
}

/**
 * When the previous value is zero no ratio exists: both zero gives "=", otherwise "nouveau".
 * Dividing by abs(prev) keeps the arrow meaning an increase even from a negative base: prev -200,
 * cur -100 gives "▲ +50 %"; cur 50, prev 100 gives "▼ -50 %".
 */
private fun statDelta(cur: Double, prev: Double): String = when {
    prev == 0.0 -> if (cur == 0.0) "=" else "nouveau"
    else -> {
        val p = (cur - prev) / Math.abs(prev) * 100.0
        (if (p >= 0) "▲ +" else "▼ ") + "%.0f".format(Locale.FRANCE, p) + " %"
    }
}

// ----- PDF -----
private fun writeStatsPdfLine(c: android.graphics.Canvas, m: Float, y: Float, p: android.graphics.Paint, g: android.graphics.Paint, label: String, v: Double, prev: Double? = null): Float {
    // Draws the label, the amount at column 220, and optionally the previous-month comparison in
    // grey at column 340. It returns the next baseline, 15 points lower.
    c.drawText(label, m, y, p)
    c.drawText(statMad(v), m + 220f, y, p)
    if (prev != null) c.drawText("mois précédent : " + statMad(prev) + "  (" + statDelta(v, prev) + ")", m + 340f, y, g)
    return y + 15f
}

/**
 * The layout runs on a single baseline y that every row advances. The finished document goes to
 * savePdfDocument, whose message and optional URI are returned unchanged.
 */
private fun writeStatsPdf(context: Context, fileName: String, month: String, cur: StatMonth, prev: StatMonth, series: List<StatMonth>, types: List<StatType>): Pair<String, Uri?> {
    // 595 by 842 points is A4; m is the left margin used by every column offset.
    val w = 595; val h = 842; val m = 40f
    val doc = android.graphics.pdf.PdfDocument()
    val title = android.graphics.Paint().apply { color = android.graphics.Color.BLACK; textSize = 16f; isFakeBoldText = true; isAntiAlias = true }
    val head = android.graphics.Paint().apply { color = android.graphics.Color.BLACK; textSize = 10f; isFakeBoldText = true; isAntiAlias = true }
    val p = android.graphics.Paint().apply { color = android.graphics.Color.BLACK; textSize = 10f; isAntiAlias = true }
    val g = android.graphics.Paint().apply { color = android.graphics.Color.DKGRAY; textSize = 9f; isAntiAlias = true }
    // There is only one page (number 1) and nothing paginates. Content past the bottom is not
    // drawn, which is why the type loop checks y.
    val pageInfo = android.graphics.pdf.PdfDocument.PageInfo.Builder(w, h, 1).create()
    val page = doc.startPage(pageInfo)
    val c = page.canvas
    var y = 50f
    c.drawText("BIP ASSISTANCE - Bilan mensuel $month", m, y, title); y += 16f
    c.drawText("Édité le " + java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(java.util.Date()), m, y, g); y += 26f

    c.drawText("Bilan du mois", m, y, head); y += 16f
    c.drawText("Missions terminées : ${cur.missions}  (mois précédent : ${prev.missions})", m, y, p); y += 15f
    y = writeStatsPdfLine(c, m, y, p, g, "Revenus des missions", cur.revenue, prev.revenue)
    y = writeStatsPdfLine(c, m, y, p, g, "Coûts des missions", cur.missionCost, prev.missionCost)
    y = writeStatsPdfLine(c, m, y, p, g, "Carburant", cur.fuel, prev.fuel)
    // The result row is drawn by hand in the bold header paint rather than through
    // writeStatsPdfLine. It advances 28 points to leave a gap before the table.
    c.drawText("RÉSULTAT", m, y, head); c.drawText(statMad(cur.profit), m + 220f, y, head)
    c.drawText("mois précédent : ${statMad(prev.profit)}  (${statDelta(cur.profit, prev.profit)})", m + 340f, y, g); y += 28f

    c.drawText("Les 6 derniers mois", m, y, head); y += 14f
    // Header offsets must match the offsets used by the series rows below, or the columns drift
    // apart.
    listOf("Mois" to 0f, "Missions" to 70f, "Revenus" to 140f, "Coûts" to 240f, "Carburant" to 330f, "Résultat" to 430f).forEach { (txt, x) -> c.drawText(txt, m + x, y, head) }
    y += 14f
    // Series rows are drawn in the order the server sent them, with no height check.
    series.forEach { s ->
        c.drawText(s.month, m, y, p); c.drawText("${s.missions}", m + 70f, y, p)
        c.drawText(statMad(s.revenue), m + 140f, y, p); c.drawText(statMad(s.missionCost), m + 240f, y, p)
        c.drawText(statMad(s.fuel), m + 330f, y, p); c.drawText(statMad(s.profit), m + 430f, y, p); y += 14f
    }
    y += 16f
    c.drawText("Par type de mission ($month)", m, y, head); y += 14f
    listOf("Type" to 0f, "Missions" to 150f, "Revenus" to 220f, "Coûts" to 330f, "Résultat" to 430f).forEach { (txt, x) -> c.drawText(txt, m + x, y, head) }
    y += 14f
    // Once one type is skipped, y stops advancing, so every later type is skipped too.
    types.forEach { t ->
        if (y > h - 50f) return@forEach          // types that no longer fit on the single page are left out
        // Cut to 26 characters so the label does not run into the Missions column at +150.
        c.drawText(statKindLabel(t.kind).take(26), m, y, p)
        c.drawText("${t.missions}", m + 150f, y, p)
        c.drawText(statMad(t.revenue), m + 220f, y, p); c.drawText(statMad(t.cost), m + 330f, y, p)
        c.drawText(statMad(t.profit), m + 430f, y, p); y += 14f
    }
    y += 12f
    c.drawText("Résultat = revenus des missions terminées - coûts des missions - carburant validé.", m, y, g)

    // The page must be finished before the document is saved.
    doc.finishPage(page)
    return savePdfDocument(context, doc, fileName)
}

@Composable
private fun StatMiniCard(title: String, value: String, sub: String, color: Color, modifier: Modifier) {
    // The card background is the accent colour at 10% alpha; the subtitle line is omitted when
    // blank.
    Card(modifier = modifier, shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.10f))) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            if (sub.isNotBlank()) Text(sub, color = StatDark, fontSize = 11.sp)
        }
    }
}

// ----- BILAN -----
@Composable
private fun StatsReportView(token: String) {
    val context = LocalContext.current
    // Computed once per composition lifetime, so index 0 stays the month that was current when the
    // screen first appeared.
    val months = remember { statMonths(12) }
    // Index into months; 0 is the newest month.
    var monthIdx by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Status text of the last PDF export, set both from the click handler and from the main-thread
    // post.
    var pdfInfo by remember { mutableStateOf("") }

    var cur by remember(monthIdx) { mutableStateOf<StatMonth?>(null) }
    var prev by remember(monthIdx) { mutableStateOf<StatMonth?>(null) }
    var series by remember(monthIdx) { mutableStateOf<List<StatMonth>>(emptyList()) }
    var types by remember(monthIdx) { mutableStateOf<List<StatType>>(emptyList()) }
    // These counts appear only in the summary line on screen, not in the PDF.
    var created by remember(monthIdx) { mutableStateOf(0) }
    var cancelled by remember(monthIdx) { mutableStateOf(0) }
    var derang by remember(monthIdx) { mutableStateOf(0) }
    // Used as an effect key, so a change in this value relaunches the fetch for the same month.
    val refreshTick = BipSession.refreshTick

    // Restarts on a change of token, month or refresh tick. The figures are remembered per month, so
    // another month starts empty and a late reply for the old one no longer fills them. On error
    // only message is set, so the figures from the month's last successful load stay in state.
    LaunchedEffect(token, monthIdx, refreshTick) {
        loading = true
        runApi("stats-report.php?month=${months[monthIdx]}", token) { r, err ->
            loading = false
            when {
                err != null -> message = err
                // Data are taken only when the response carries success true. Otherwise the
                // server's message is shown, or the default text.
                r != null && r.optBoolean("success") -> {
                    cur = parseStatMonth(r.optJSONObject("current"))
                    prev = parseStatMonth(r.optJSONObject("previous"))
                    // A missing array gives an empty list. A null element becomes an all-zero
                    // StatMonth rather than being dropped.
                    val a = r.optJSONArray("series"); series = (0 until (a?.length() ?: 0)).map { i -> parseStatMonth(a?.optJSONObject(i)) }
                    // Unlike series, null type entries are dropped by mapNotNull.
                    val ta = r.optJSONArray("types"); types = (0 until (ta?.length() ?: 0)).mapNotNull { i ->
                        ta?.optJSONObject(i)?.let { StatType(it.optString("kind"), it.optInt("missions"), it.optDouble("revenue", 0.0), it.optDouble("mission_cost", 0.0), it.optDouble("profit", 0.0)) }
                    }
                    created = r.optInt("created"); cancelled = r.optInt("cancelled"); derang = r.optInt("derangements")
                    // The error text is cleared only after a successful parse.
                    message = ""
                }
                else -> message = r?.optString("message", "Chargement impossible.") ?: "Chargement impossible."
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Picking a month changes monthIdx, which relaunches the fetch above.
            FilterDropdown("Mois", months, monthIdx, Modifier.weight(1f)) { monthIdx = it }
            Button(
                onClick = {
                    // The PDF is written off the main thread, then opened in a viewer
                    val c = cur!!; val pr = prev!!
                    val ser = series; val ty = types; val mo = months[monthIdx]
                    pdfInfo = "Création du PDF..."
                    Thread {
                        // The state values were copied before the thread started, so the worker
                        // reads fixed values. The !! relies on the button being enabled only when
                        // both months are loaded. Any exception becomes a message with a null URI,
                        // so a status is always posted.
                        val result = try { writeStatsPdf(context, "Bilan_$mo.pdf", mo, c, pr, ser, ty) } catch (e: Exception) { Pair("Impossible de créer le PDF : " + (e.message ?: "erreur"), null) }
                        // Compose state and startActivity are touched only on the main looper.
                        Handler(Looper.getMainLooper()).post {
                            var info = result.first
                            // NEW_TASK lets the start succeed from a non-Activity context, and the
                            // read grant lets the viewer open the URI. If no viewer can start, the
                            // failure is caught and a hint is appended instead.
                            result.second?.let { uri -> try { context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) } catch (_: Exception) { info += " (ouvrez-le depuis Téléchargements)" } }
                            pdfInfo = info
                        }
                    }.start()
                },
                modifier = Modifier.height(44.dp), enabled = cur != null && prev != null, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B5FAA))
            ) { Text("PDF") }
        }

        if (pdfInfo.isNotBlank()) Text(pdfInfo, color = Color.Gray, fontSize = 12.sp)
        if (message.isNotBlank()) Text(message, color = Color.Red, fontSize = 13.sp)
        if (loading) CircularProgressIndicator(color = StatOrange)

        // Local copies let the null checks smart-cast the delegated state.
        val c = cur; val pr = prev
        if (c != null && pr != null) {
            Text("Bilan de ${months[monthIdx]}", color = StatDark, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatMiniCard("REVENUS", statMad(c.revenue), statDelta(c.revenue, pr.revenue) + " vs mois précédent", StatOrange, Modifier.weight(1f))
                StatMiniCard("CARBURANT", statMad(c.fuel), statDelta(c.fuel, pr.fuel) + " vs mois précédent", Color(0xFF1B5FAA), Modifier.weight(1f))
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatMiniCard("COÛTS DES MISSIONS", statMad(c.missionCost), statDelta(c.missionCost, pr.missionCost) + " vs mois précédent", Color(0xFF6D4C41), Modifier.weight(1f))
                // The result card turns green at zero or above and red below zero.
                StatMiniCard("RÉSULTAT", statMad(c.profit), statDelta(c.profit, pr.profit) + " vs mois précédent", if (c.profit >= 0) StatGreen else StatRed, Modifier.weight(1f))
            }
            Text("Missions terminées : ${c.missions}  •  créées : $created  •  annulées : $cancelled  •  dérangements : $derang", color = Color.Gray, fontSize = 12.sp)

            // Bars per month: revenue, and result above (profit) or below (loss) the base line
            if (series.isNotEmpty()) {
                Text("Les 6 derniers mois", color = StatDark, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text("■ Revenus", color = StatOrange, fontSize = 12.sp); Text("■ Résultat", color = StatGreen, fontSize = 12.sp); Text("■ Perte", color = StatRed, fontSize = 12.sp)
                }
                // The scale is the largest revenue or absolute profit in the series, at least 1 so
                // an all-zero series never divides by zero. For example, top revenue 8000 and
                // worst loss -2000 give a scale of 8000.
                val scale = series.maxOf { maxOf(it.revenue, kotlin.math.abs(it.profit)) }.coerceAtLeast(1.0)
                Canvas(modifier = Modifier.fillMaxWidth().height(150.dp)) {
                    // Each month gets an equal slot. Two bars of 30% width start 15% into the
                    // slot.
                    val slot = size.width / series.size
                    val bw = slot * 0.30f
                    // The baseline sits at 75% of the height, so upward bars can use three
                    // quarters of the canvas and losses only the lower quarter.
                    val mid = size.height * 0.75f
                    series.forEachIndexed { i, mo ->
                        val x = i * slot + slot * 0.15f
                        val rh = (mo.revenue / scale).toFloat() * mid
                        drawRect(StatOrange, Offset(x, mid - rh), Size(bw, rh))
                        // The height is scaled by the room on its own side. With scale 8000, a
                        // loss of -2000 is 2000/8000 × 0.25 of the height, that is 6.25% of it.
                        val ph = (kotlin.math.abs(mo.profit) / scale).toFloat() * (if (mo.profit >= 0) mid else (size.height - mid))
                        // The result bar sits 2px right of the revenue bar. It grows up from the
                        // baseline for a profit and down from it for a loss.
                        if (mo.profit >= 0) drawRect(StatGreen, Offset(x + bw + 2f, mid - ph), Size(bw, ph))
                        else drawRect(StatRed, Offset(x + bw + 2f, mid), Size(bw, ph))
                    }
                    // Drawn after the bars so the baseline stays visible on top of them.
                    drawLine(Color.Gray, Offset(0f, mid), Offset(size.width, mid), strokeWidth = 1f)
                }
                // Equal weights line the labels up with the equal chart slots. takeLast(5) on
                // "YYYY-MM" keeps the last two year digits, the dash and the month.
                Row(modifier = Modifier.fillMaxWidth()) { series.forEach { mo -> Text(mo.month.takeLast(5), modifier = Modifier.weight(1f), color = Color.Gray, fontSize = 10.sp) } }
            }

            Text("Par type de mission", color = StatDark, fontWeight = FontWeight.Bold)
            if (types.isEmpty()) Text("Aucune mission terminée ce mois-ci.", color = Color.Gray)
            // The share denominator is the sum of type revenues, floored at 1 so an empty or zero
            // list never divides by zero.
            val totalRev = types.sumOf { it.revenue }.coerceAtLeast(1.0)
            types.forEach { t ->
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(statKindLabel(t.kind) + "  •  " + t.missions + " mission(s)", color = StatDark, fontWeight = FontWeight.Bold)
                        Text("Revenus : " + statMad(t.revenue) + "  •  Coûts : " + statMad(t.cost), fontSize = 12.sp)
                        Text("Résultat : " + statMad(t.profit), color = if (t.profit >= 0) StatGreen else StatRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Box(modifier = Modifier.fillMaxWidth().height(6.dp).background(Color(0xFFEEEEEE), RoundedCornerShape(3.dp)), contentAlignment = Alignment.TopStart) {
                            // Clamped to 0.01..1 so a tiny or negative revenue still shows a
                            // sliver and the bar never exceeds its track.
                            Box(modifier = Modifier.fillMaxWidth((t.revenue / totalRev).toFloat().coerceIn(0.01f, 1f)).fillMaxHeight().background(StatOrange, RoundedCornerShape(3.dp)))
                        }
                        // Uses the same denominator as the bar, so both show the same share.
                        Text("%.0f".format(Locale.FRANCE, t.revenue / totalRev * 100.0) + " % des revenus", color = Color.Gray, fontSize = 11.sp)
                    }
                }
            }
            Text("Résultat = revenus des missions terminées − coûts des missions − carburant validé.", color = Color.Gray, fontSize = 11.sp)
        }
    }
}

// ----- STATISTIQUES -----
@Composable
fun StatisticsScreen(token: String) {
    // -1 shows the menu, 0 the report, and any other value driver statistics. The integers in the
    // triples match these values.
    var tab by remember { mutableStateOf(-1) }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (tab < 0) {
            Text("Statistiques", color = StatDark, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            HubMenu(listOf(
                Triple("📊 Bilan", "Chiffres de la période", 0),
                Triple("👥 Chauffeurs", "Activité de chaque chauffeur", 1)
            )) { tab = it }
        } else {
            // Back sets tab to -1 and returns to the menu.
            HubBack(if (tab == 0) "Bilan" else "Chauffeurs") { tab = -1 }
            when (tab) {
                0 -> StatsReportView(token)
                else -> DriverStatisticsScreen(token)
            }
        }
    }
}

/** Cards of the hub: title, subtitle and the value handed to onPick. */
@Composable
fun HubMenu(items: List<Triple<String, String, Int>>, onPick: (Int) -> Unit) {
    items.forEach { (title, sub, value) ->
        Card(
            modifier = Modifier.fillMaxWidth().clickable { onPick(value) },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Text(title, color = StatDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = Color.Gray, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun HubBack(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← Retour", color = StatOrange) }
        Text(title, color = StatDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun FilterDropdown(label: String, options: List<String>, selectedIdx: Int, modifier: Modifier, onSelect: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$label : ${options.getOrElse(selectedIdx) { "" }}", color = StatDark)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { i, o -> DropdownMenuItem(text = { Text(o) }, onClick = { open = false; onSelect(i) }) }
        }
    }
}

/**
 * Writes doc into Downloads (MediaStore from Android 10, else the app's own Downloads folder) and
 * closes it. Returns the message to show and the file's Uri, or an error message and null.
 */
fun savePdfDocument(context: Context, doc: android.graphics.pdf.PdfDocument, fileName: String): Pair<String, Uri?> = try {
    var uri: Uri? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
        }
        uri = try {
            context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?.also { u -> context.contentResolver.openOutputStream(u)!!.use { doc.writeTo(it) } }
        } catch (_: Exception) { null }
    }
    if (uri == null) {
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir, fileName)
        file.outputStream().use { doc.writeTo(it) }
        uri = Uri.fromFile(file)
    }
    Pair("PDF enregistré dans Téléchargements : $fileName", uri)
} catch (e: Exception) {
    Pair("Impossible d'enregistrer le PDF : " + (e.message ?: "erreur"), null)
} finally {
    doc.close()
}

// ----- CHAUFFEURS -----
@Composable
fun DriverStatisticsScreen(token: String) {
    val months = remember { statMonths(12) }
    var monthIdx by remember { mutableStateOf(0) }
    // Remembered per month, so a failed load shows no other month's rows.
    var rows by remember(monthIdx) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(token, monthIdx, BipSession.refreshTick) {
        runApi("driver-stats.php?month=${months[monthIdx]}", token) { r, err ->
            if (err != null) message = err else { rows = r.list("drivers") { it }; message = "" }
        }
    }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterDropdown("Mois", months, monthIdx, Modifier.fillMaxWidth()) { monthIdx = it }
        if (message.isNotBlank()) Text(message, color = Color.Red, fontSize = 13.sp)
        if (rows.isEmpty()) Text("Aucune activité ce mois-ci.", color = Color.Gray)
        rows.forEach { d ->
            StatMiniCard(
                d.optString("name"),
                "${d.optInt("missions")} mission(s) • " + statMad(d.optDouble("revenue", 0.0)),
                "Coûts : " + statMad(d.optDouble("cost", 0.0)) + "  •  Carburant : " + statMad(d.optDouble("fuel", 0.0)),
                StatOrange, Modifier.fillMaxWidth(),
            )
        }
    }
}
