/*
 * Renders the work-zones card as a stateless composable: the caller owns the selected zone ids and
 * the loading and editing flags, and user actions go back out through callbacks instead of
 * changing local state. Taps on the map preview and on the «Ещё» button both go to onShowMore. A
 * count line compares selected zones with available ones. A switch list covers only zones whose
 * geometry usableZoneGeometry rejects, and it reports changes through onZoneToggle, so the card
 * redraws only when the caller passes a new selection.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierProfileZoneDto

/** Карточка «Зоны работы» с картой и переключателями зон. */
@Composable
fun CourierZonesCard(
    availableZones: List<CourierProfileZoneDto>,
    selectedZoneIds: Set<Int>,
    expanded: Boolean,
    isLoading: Boolean,
    isEditable: Boolean,
    onToggleExpand: () -> Unit,
    onMasterToggle: (Boolean) -> Unit,
    onZoneToggle: (Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    hint: String = "Больше зон — больше персональных офферов",
    geometries: Map<Int, String> = emptyMap(),
    masterButtonLabel: String? = null,
    onShowMore: () -> Unit = {},
    onMasterClick: () -> Unit = {}
) {
    CourierSectionCard {
        Text("Зоны работы", color = CourierColors.textPrimary, fontWeight = FontWeight.Bold)
        Box(Modifier.fillMaxWidth().height(185.dp)) {
            CourierWorkZonesMap(
                availableZones,
                geometries,
                selectedZoneIds,
                false,
                true,
                Modifier.fillMaxSize()
            )
            // Drawn after the map, this transparent box sits on top of it and catches taps on the
            // preview, sending them to onShowMore.
            Box(Modifier.fillMaxSize().clickable(onClick = onShowMore))
        }
        // Both numbers are plain set and list sizes, so with 2 selected ids and 5 zones it shows
        // «Активных зон: 2 из 5».
        Text("Активных зон: ${selectedZoneIds.size} из ${availableZones.size}", color = CourierColors.textPrimary)
        Text(hint, color = CourierColors.textSecondary)
        TextButton(onClick = onShowMore) { Text("Ещё") }
        if (isLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The master button appears only when a label is given, and a null label hides it.
        if (masterButtonLabel != null) {
            TextButton(onClick = onMasterClick) { Text(masterButtonLabel) }
        }
        // Zones without a drawable geometry cannot be toggled on the map, so they get a switch row
        availableZones.filter { zone -> usableZoneGeometry(geometries[zone.id]) == null }
            .forEach { zone ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // An untitled zone falls back to its id, so zone 7 shows «Зона #7».
                    Text(
                        zone.title ?: "Зона #${zone.id}",
                        modifier = Modifier.weight(1f),
                        color = CourierColors.textPrimary
                    )
                    // The switch is locked while loading, when editing is off, and for the only
                    // selected zone. With selection {3}, zone 3 cannot be switched off, while with
                    // {3, 5} both switches stay enabled.
                    Switch(
                        checked = zone.id in selectedZoneIds,
                        onCheckedChange = { selected -> onZoneToggle(zone.id, selected) },
                        enabled = isEditable && !isLoading && !(zone.id in selectedZoneIds && selectedZoneIds.size == 1)
                    )
                }
            }
    }
}
