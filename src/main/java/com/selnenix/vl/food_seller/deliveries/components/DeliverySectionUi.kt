/*
 * Renders delivery detail pieces: a card that lists title and value rows, and a rounded status
 * pill. The pill gets its background and text colors from deliveryChipColors and its dot color
 * from deliveryAccentColor. Both functions are keyed by the same DeliveryStatusKind, so all three
 * colors for a kind come from one place. The two color functions are plain functions, not
 * composables.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.food_seller.deliveries.DeliveryStatusKind
import com.selnenix.vl.food_seller.deliveries.SectionRow
import com.selnenix.vl.food_seller.storefront.components.SectionCard
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

@Composable
fun InfoSectionCard(
    rows: List<SectionRow>,
    modifier: Modifier = Modifier,
) {
    SectionCard(modifier = modifier) {
        // A spacer goes only before the second and later rows, so the first row sits flush at the
        // top. An empty list gives an empty card.
        rows.forEachIndexed { index, row ->
            if (index > 0) {
                Spacer(Modifier.height(12.dp))
            }
            Text(
                text = row.title,
                color = StorefrontColors.textSecondary,
                fontSize = 12.sp,
            )
            Text(
                text = row.value,
                color = StorefrontColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
fun DeliveryStatusPill(
    label: String,
    kind: DeliveryStatusKind,
) {
    // The first color in the pair is the pill background and the second is the label text color.
    val (chipBg, chipText) = deliveryChipColors(kind)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(chipBg)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(deliveryAccentColor(kind)),
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = label,
            color = chipText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Neither when expression has an else branch, so any new DeliveryStatusKind must be added here and
 * in deliveryChipColors before the code compiles.
 */
fun deliveryAccentColor(kind: DeliveryStatusKind): Color = when (kind) {
    DeliveryStatusKind.NEUTRAL -> StorefrontColors.statusInactive
    DeliveryStatusKind.ACTIVE -> Color(0xFF1D4ED8)
    DeliveryStatusKind.DONE -> StorefrontColors.statusOpen
    DeliveryStatusKind.DANGER -> Color(0xFFB42318)
}

fun deliveryChipColors(kind: DeliveryStatusKind): Pair<Color, Color> = when (kind) {
    DeliveryStatusKind.NEUTRAL ->
        Color(0xFFEEF2F6) to Color(0xFF6B7280)
    DeliveryStatusKind.ACTIVE ->
        Color(0x1F1D4ED8) to Color(0xFF1D4ED8)
    // The DONE background is statusOpen at 14% opacity, so it changes whenever statusOpen changes,
    // while the other chip colors are fixed.
    DeliveryStatusKind.DONE ->
        StorefrontColors.statusOpen.copy(alpha = 0.14f) to Color(0xFF15803D)
    DeliveryStatusKind.DANGER ->
        Color(0x1FB42318) to Color(0xFFB42318)
}
