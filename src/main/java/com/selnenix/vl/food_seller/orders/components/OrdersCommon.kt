package com.selnenix.vl.food_seller.orders.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.food_seller.orders.DueSeverity

/*
 * Small building blocks shared across several order screens (status chip, due-date pill,
 * section header).
 */

/** Small coloured status pill. */
@Composable
fun StatusChip(text: String, colors: StatusChipColors, modifier: Modifier = Modifier) {
    // Background comes before padding, so the rounded fill covers the padding; swapping the two
    // would shrink the fill to the text bounds.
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

/** Due-date pill colours per [severity]. Not theme-bound: the pill keeps fixed hex values. */
fun dueChipColors(severity: DueSeverity): StatusChipColors = when (severity) {
    // The when has no else branch, so adding a DueSeverity value fails to compile until it gets
    // colours here.
    DueSeverity.Overdue -> StatusChipColors(
        background = Color(0xFFFEE2E2),
        foreground = Color(0xFFB42318),
    )
    DueSeverity.Today -> StatusChipColors(
        background = Color(0xFFE8F0FF),
        foreground = Color(0xFF1D4ED8),
    )
    // Tomorrow and None share the same grey pair, and these fixed colours stay the same in dark
    // theme too.
    DueSeverity.Tomorrow -> StatusChipColors(
        background = Color(0xFFEEF2F7),
        foreground = Color(0xFF475467),
    )
    DueSeverity.None -> StatusChipColors(
        background = Color(0xFFEEF2F7),
        foreground = Color(0xFF475467),
    )
}

/** Due-label colour: error colour when overdue, muted otherwise. Reads `MaterialTheme` —
 *  meant to be called inside a composable. */
@Composable
fun dueLabelColor(severity: DueSeverity): Color = when (severity) {
    // Today, Tomorrow and None all fall to the muted colour; only Overdue stands out.
    DueSeverity.Overdue -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Small muted section header ("Sellers • 3") above a list segment.
 */
@Composable
fun SectionHeader(title: String, count: Int, modifier: Modifier = Modifier) {
    // Count is printed as given, so an empty segment reads "title • 0".
    Text(
        text = "$title • $count",
        modifier = modifier.padding(top = 6.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
}
