/*
 * Draws one client of a lazy list as a clickable white card, and tapping it stores that client's
 * id in openId. The index picks the client from items, but the rank prefix comes from the client's
 * position in clients.value. Because sort and clients are read during composition, the card
 * recomposes when either changes.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ClientsAdminItem(private val items: List<ClClient>, private val openId: MutableState<Int>, private val sort: MutableState<String>, private val clients: MutableState<List<ClClient>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // Keyed on the client, so the click lambda is reused across recompositions and rebuilt
        // only when a different client lands at this index.
        val open = remember(c) { { openId.value = c.id } }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = open),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the text column fill the spare width, which pushes any tag to
                // the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                    // Ranking prefix (medals for the top three) unless sorted by most recent
                    val medal = if (sort.value != "recent") {
                        // indexOf matches by equality and returns -1 when the client is
                        // absent, so a missing client shows "0. ", while a client third in
                        // clients.value gets idx 3 and the bronze medal.
                        val idx = clients.value.indexOf(c) + 1
                        when (idx) {
                            1 -> "🥇 "; 2 -> "🥈 "; 3 -> "🥉 "; else -> "$idx. "
                        }
                    } else ""
                    Text(medal + c.name.ifBlank { "(sans nom)" }, color = ClDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("📞 " + clPhone(c.phone), color = ClDark, fontSize = 13.sp)
                    // The last-mission suffix appears only when that field is non-blank, and
                    // it is cut to its first ten characters.
                    Text("${c.missions} mission(s) • ${clMad(c.revenue)}" + if (c.lastMission.isNotBlank()) " • dernière : ${c.lastMission.take(10)}" else "", color = Color.Gray, fontSize = 11.sp)
                }
                // The tag's label and colour appear only when the tag is non-blank.
                if (c.tag.isNotBlank()) Text(clTagLabel(c.tag), color = clTagColor(c.tag), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
