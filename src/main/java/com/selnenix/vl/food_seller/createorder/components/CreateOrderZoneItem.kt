/*
 * Renders one row of a lazy list of courier delivery zones, with a radio button, the zone title
 * and a price label, then a divider below it. Whether a row is selected comes only from comparing
 * the caller's selectedZoneId with the zone's id, so tapping reports the id through onSelect and
 * the caller must store it and recompose.
 */
package com.selnenix.vl.food_seller.createorder.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.call.components.FreeCourierColors

@Composable
fun LazyItemScope.CreateOrderZoneItem(
    items: List<CourierDeliveryZoneDto>,
    index: Int,
    selectedZoneId: Int?,
    onSelect: (Int) -> Unit,
) {
    // Index must be within items, otherwise this throws.
    val zone = items[index]
    // A null selectedZoneId leaves every row unselected.
    val isSelected = selectedZoneId == zone.id
    // Only a non-blank previewError switches the price label to the needs-details text; null or
    // blank shows the price.
    val needsDetails = !zone.previewError.isNullOrBlank()
    // The row click and the radio click both send the same id, so either target selects the zone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(zone.id) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = isSelected,
            onClick = { onSelect(zone.id) },
            colors = RadioButtonDefaults.colors(
                selectedColor = FreeCourierColors.primaryBlue,
            ),
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the title all leftover width, pushing the price label to the row's end.
        Text(
            text = zoneTitle(zone),
            modifier = Modifier.weight(1f),
            color = if (isSelected) FreeCourierColors.primaryBlue else FreeCourierColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        )
        Spacer(modifier = Modifier.width(8.dp))

        // A missing previewPriceTokens is formatted as 0 rather than hiding the price.
        Text(
            text = if (needsDetails) stringResource(R.string.food_seller_free_courier_zone_price_need_details) else stringResource(
                R.string.food_seller_create_zone_price, zone.previewPriceTokens ?: 0
            ),
            color = FreeCourierColors.textSecondary,
            fontSize = if (needsDetails) 12.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    HorizontalDivider(color = FreeCourierColors.cardBorder)
}
