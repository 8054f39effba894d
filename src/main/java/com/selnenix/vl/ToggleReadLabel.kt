package com.selnenix.vl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ToggleReadLabel(private val item: FoodSellerNotificationDto) {
    @Composable
    fun RowScope.Label() {
        Text(if (item.isRead) "Отметить непрочитанным" else "Отметить прочитанным")
    }

}

/** The label of the inbox card's read/unread button. */
@Composable
internal fun RowScope.notificationButtonLabel(item: FoodSellerNotificationDto) = with(ToggleReadLabel(item)) { Label() }
