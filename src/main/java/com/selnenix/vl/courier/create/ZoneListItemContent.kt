/*
 * Renders one selectable zone row inside a lazy list. The row looks the zone up by index, compares
 * it with the selected id, and turns its title, tariff mode and preview price or error into
 * display text. Tapping the row or its radio button passes the zone to onSelect. The boundary
 * button instead writes the zone into the caller-held previewZone state.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierColors

// One row of the delivery zone list: radio selector, title, tariff mode, price preview and boundary preview button.
@Composable
private fun LazyItemScope.ZoneListItemContent(
    items: List<CourierDeliveryZoneDto>,
    index: Int,
    selectedZoneId: Int?,
    onSelect: (CourierDeliveryZoneDto) -> Unit,
    previewZone: MutableState<CourierDeliveryZoneDto?>,
) {
    // items[index] throws if index falls outside items, so the caller must pass a valid position.
    val zone = items[index]
    // A null selectedZoneId leaves every row unselected.
    val isSelected = selectedZoneId != null && zone.id == selectedZoneId
    val previewPriceTokens = zone.previewPriceTokens
    val previewError = zone.previewError
    // A null or blank title falls back to the fixed generic label.
    val title = zone.title?.takeIf { it.isNotBlank() } ?: "Зона доставки"
    val tariffModelRaw = zone.tariffMode
    val tariffMode = tariffModelRaw?.trim()
    val tariffModelUpper = tariffMode?.uppercase()
    // Matching ignores case and surrounding spaces, so " fixed " trims and uppercases to "FIXED"
    // and shows "Фикс.". A null, empty or unrecognized mode such as "RATIO" falls into else and
    // shows the coefficient label.
    val tariffModel = when (tariffModelUpper) {
        "FIXED" -> "Фикс."
        "DISTANCE" -> "Расстояние"
        else       -> "Коэфф."
    }

    // remember keyed on onSelect and zone reuses one click lambda across recompositions until
    // either value changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = remember(onSelect, zone) { { onSelect(zone) } })
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio button uses the same selection handler as the row, so tapping either selects
        // the zone.
        RadioButton(
            selected = isSelected,
            onClick = remember(onSelect, zone) { { onSelect(zone) } },
            colors = RadioButtonDefaults.colors(selectedColor = CourierColors.info)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the text column the leftover width, which pushes the price and button
        // to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (isSelected) CourierColors.info else CourierColors.textPrimary,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = tariffModel,
                color = CourierColors.textHint,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An error wins over a price. If both are set, only "Уточняется" shows, and if neither
            // is set, this slot stays empty.
            when {
                !previewError.isNullOrBlank() -> Text(
                    text = "Уточняется",
                    color = CourierColors.errorText,
                    style = MaterialTheme.typography.bodyMedium
                )
                previewPriceTokens != null -> {
                    Text(
                        text = previewPriceTokens.toString(),
                        color = CourierColors.textSecondary,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        painter = painterResource(R.drawable.ic_crystal),
                        contentDescription = null,
                        modifier = Modifier.size(15.dp),
                        tint = CourierColors.crystal
                    )
                }
            }
            val boundaryGeoJson = zone.boundaryGeoJson
            // The preview button appears only when the boundary GeoJSON has non-whitespace
            // content.
            if (boundaryGeoJson != null && boundaryGeoJson.isNotBlank()) {
                Spacer(modifier = Modifier.width(8.dp))
                // Clicking stores this zone in previewZone rather than selecting it, so previewing
                // and selecting stay independent.
                TextButton(onClick = remember(zone) { { previewZone.value = zone } }) {
                    zoneBoundaryLabel()
                }
            }
        }
    }
}
