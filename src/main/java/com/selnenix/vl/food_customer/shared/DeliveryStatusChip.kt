/*
 * Renders a small rounded chip that shows a delivery status as an icon followed by a text label.
 * The background and text colors and the label come from FoodDeliveryStatusUi for the same raw
 * status string, and the icon comes from the local deliveryStatusIcon mapping. The icon and the
 * label share one text color, so they always read as a matched pair.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun DeliveryStatusChip(
    status: String?,
    modifier: Modifier = Modifier,
) {
    // The context is read here because the label lookup takes a Context.
    val context = LocalContext.current
    val colors = FoodDeliveryStatusUi.colors(status)
    val label = FoodDeliveryStatusUi.label(context, status)
    val icon = deliveryStatusIcon(status)
    Row(
        modifier = modifier
            .background(colors.background, MaterialTheme.shapes.small)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content description is null because the Text beside the icon already carries the
        // status.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = colors.text,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = colors.text,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Unknown or missing statuses fall back to the shipping icon.
private fun deliveryStatusIcon(raw: String?): ImageVector {
    // Trimming and lowercasing let " Dispatch_Failed " match "dispatch_failed", and a null status
    // reaches the else branch.
    return when (raw?.trim()?.lowercase()) {
        "dispatch_created" -> Icons.Filled.CheckCircle
        "dispatch_failed", "dispatch_failed_timeout" -> Icons.Filled.ErrorOutline
        else -> Icons.Filled.LocalShipping
    }
}
