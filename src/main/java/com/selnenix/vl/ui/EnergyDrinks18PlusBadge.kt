/*
 * Draws a small pill-shaped label with fixed dark red text on a light red fill, marking an order
 * that holds energy drinks.
 */
package com.selnenix.vl.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Red pill marking an order with energy drinks, which are handed over only to adults. */
@Composable
fun EnergyDrinks18PlusBadge(modifier: Modifier = Modifier) {
    // A corner radius of 999.dp is more than half of any height this badge reaches, so both ends
    // are drawn as full semicircles at any font scale.
    Surface(modifier = modifier, shape = RoundedCornerShape(999.dp), color = Color(0xFFFEE2E2)) {
        // One line only: in a narrow parent the label is clipped rather than wrapped, so the pill
        // never grows taller.
        Text(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            text = "Энергетики 18+",
            color = Color(0xFFB91C1C),
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}
