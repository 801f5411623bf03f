/*
 * Renders one notification setting as a labelled switch, plus an hours threshold editor for the
 * driver_offline setting only. The switch and the save button both call saveNtSetting and differ
 * only in the enabled flag and threshold they pass. The composable reads setting.enabled and the
 * hours state. It writes only hours. It hands all the other MutableState parameters to
 * saveNtSetting unchanged, so the caller owns that state and whatever the call updates in it.
 */
package ma.bipassistance.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Réglage d'une notification : interrupteur, plus la durée pour driver_offline. */
@Composable
internal fun NotifAdminSettingColumn(
    name: String,
    setting: NtSetting,
    token: String,
    types: List<String>,
    loading: MutableState<Boolean>,
    tab: MutableState<Int>,
    users: MutableState<List<NtUser>>,
    message: MutableState<String?>,
    typeIdx: MutableState<Int>,
    log: MutableState<List<NtLog>>,
    settings: MutableState<List<NtSetting>>,
    ok: MutableState<String?>,
    hours: MutableState<String>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The label takes weight 1f, so it fills the row and pushes the switch to the right edge.
        // Unknown names fall back to the raw setting name.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                NtSettingLabels[name] ?: name,
                color = NtDark,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // The switch shows setting.enabled instead of local state, so it only moves when a
            // recomposition supplies a setting with a different value. Toggling passes null as the
            // threshold, unlike the save button below.
            Switch(
                checked = setting.enabled,
                onCheckedChange = { on ->
                    saveNtSetting(
                        token,
                        types,
                        name,
                        on,
                        null,
                        loading,
                        tab,
                        users,
                        message,
                        typeIdx,
                        log,
                        settings,
                        ok,
                    )
                },
            )
        }
        // This is an exact string match. Every other setting name renders the switch alone.
        if (name == "driver_offline") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The field stores raw text in hours as typed. The Number keyboard only suggests
                // digits, so parsing is left to the save button.
                BipField(
                    value = hours.value,
                    onValueChange = { hours.value = it },
                    label = { Text("Heures sans GPS (défaut 2)") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Parsing example: "12" saves 12, while an empty field or text like "2h" makes
                // toIntOrNull return null, so 2 is sent.
                Button(
                    onClick = {
                        // Keeps the current switch state and saves only the threshold
                        saveNtSetting(
                            token,
                            types,
                            name,
                            setting.enabled,
                            hours.value.toIntOrNull() ?: 2,
                            loading,
                            tab,
                            users,
                            message,
                            typeIdx,
                            log,
                            settings,
                            ok,
                        )
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = NtOrange),
                ) { Icon(Icons.Default.Save, null, Modifier.size(16.dp)) }
            }
            // This help text is fixed and is not computed from setting or hours.
            Text(
                "Alerte aussi à chaque déconnexion (bouton Quitter) d'un chauffeur. Contrôle entre 7 h et 21 h.",
                color = Color.Gray,
                fontSize = 11.sp,
            )
        }
    }
}
