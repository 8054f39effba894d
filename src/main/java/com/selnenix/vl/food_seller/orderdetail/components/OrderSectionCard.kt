/*
 * Supplies the pieces the order detail cards are built from: an outlined Surface that hands a
 * ColumnScope to its content, a title text, a hint text, and a status pill drawn from a
 * StatusChipColors pair. Every colour comes from OrderDetailColors, so changing that object
 * restyles all of these together.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Building blocks of the order detail cards: the outlined card, its heading and hint, and the
 * status pill.
 */

@Composable
internal fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = OrderDetailColors.cardBackground,
        border = BorderStroke(1.dp, OrderDetailColors.cardBorder),
    ) {
        // Children are placed in this Column, so callers stack them vertically with the 14dp inset
        // already applied.
        Column(Modifier.padding(14.dp), content = content)
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = OrderDetailColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun SectionHint(text: String) {
    Text(text, color = OrderDetailColors.textSecondary, fontSize = 13.sp)
}

/** Small coloured status pill. */
@Composable
internal fun StatusChip(text: String, colors: StatusChipColors, modifier: Modifier = Modifier) {
    // The background comes before the padding, so the rounded fill also covers the 10/4dp space
    // around the text.
    Text(
        text = text,
        modifier = modifier
            .background(colors.background, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = colors.foreground,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
