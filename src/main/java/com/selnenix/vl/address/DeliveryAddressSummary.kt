/*
 * Draws the delivery address as one tappable row with a status line under it. It holds no state,
 * and a tap anywhere on the row calls onEdit.
 */
package com.selnenix.vl.address

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Адрес доставки одной строкой с пометкой, отмечена ли точка на карте; нажатие открывает
 * редактирование адреса.
 */
@Composable
fun DeliveryAddressSummary(address: String, hasCoordinates: Boolean, onEdit: () -> Unit) {
    // clickable sits before the padding, so the touch area and ripple include the 6 dp of vertical
    // padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onEdit).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Place, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // A blank or whitespace-only address shows "Адрес не указан" instead.
            Text(address.ifBlank { "Адрес не указан" }, style = MaterialTheme.typography.bodyMedium)
            // The second line doubles as a warning: without coordinates it says no map point is
            // marked and uses the error colour.
            Text(
                if (hasCoordinates) "Изменить адрес" else "Точка на карте не отмечена",
                color = if (hasCoordinates) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
