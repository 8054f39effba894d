/*
 * Draws a crystal amount as one row: an optional label, the number, then a crystal icon, all in
 * the same color, font size and weight, so they read as one value.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R

/** Crystal amount as a single unit: an optional label, the number, then the crystal icon. */
@Composable
fun CrystalAmount(
    amount: Int,
    label: String = "",
    color: Color,
    fontSize: TextUnit = 14.sp,
    iconSize: Dp = 14.dp,
    weight: FontWeight = FontWeight.Bold,
) {
    // Centering vertically keeps the icon lined up with the text when iconSize and fontSize
    // differ.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An empty label, the default, draws no label Text at all, so no stray space appears
        // before the number.
        if (label.isNotEmpty()) {
            // The trailing space keeps the label apart from the number; label "Cost" with amount
            // 120 reads "Cost 120".
            Text(
                text = "$label ",
                color = color,
                fontSize = fontSize,
                fontWeight = weight,
            )
        }
        Text(
            text = amount.toString(),
            color = color,
            fontSize = fontSize,
            fontWeight = weight,
        )
        // A fixed 3 dp gap keeps the icon from touching the last digit.
        Spacer(Modifier.width(3.dp))
        // The tint recolors the drawable to match the text color.
        Icon(
            painter = painterResource(R.drawable.ic_crystal),
            contentDescription = "кристаллы",
            modifier = Modifier.size(iconSize),
            tint = color,
        )
    }
}
