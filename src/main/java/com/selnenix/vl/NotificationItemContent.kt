/*
 * Draws one notification as a card in a lazy list, looking the item up by index in items and
 * casting it. Unread notifications get the primary container color and a dot beside the title,
 * while read ones use the surface color. Clicking the card calls openNotification, and a text
 * button under the body calls onNotificationButtonClick, labelled by notificationButtonLabel.
 */
package com.selnenix.vl

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * index must be valid for items, and the same activity is handed to both click handlers.
 */
@Composable
internal fun LazyItemScope.NotificationItemContent(items: List<Any>, activity: FoodSellerNotificationsActivity, index: Int) {
    // Throws ClassCastException if the item at index is not a FoodSellerNotificationDto.
    val notification = items[index] as FoodSellerNotificationDto
    // The whole card is the click target, and its color is chosen from isRead on each composition.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = { openNotification(activity, notification) }),
        colors = CardDefaults.cardColors(
            containerColor = (if (notification.isRead) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primaryContainer),
        ),
    ) {
        Column(
            Modifier.padding(16.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // weight(1f) gives the title the remaining row width, so the dot stays at the
                // right edge.
                androidx.compose.material3.Text(
                    text = notification.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                // The dot marker appears only while the notification is unread.
                if (!notification.isRead) {
                    androidx.compose.material3.Text(
                        text = "●",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            androidx.compose.material3.Text(
                text = notification.body,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Copying into a local val lets the null check below smart-cast it to a non-null
            // String.
            val createdAt = notification.createdAt
            // No timestamp line is drawn when createdAt is null; take(16) keeps at most 16
            // characters, so a shorter string is shown whole.
            if (createdAt != null) {
                // ISO timestamp shortened to date and minutes
                androidx.compose.material3.Text(
                    text = createdAt.replace(
                        'T',
                        ' ',
                    ).take(16),
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The button has its own handler, separate from the card's openNotification click.
            androidx.compose.material3.TextButton(onClick = { onNotificationButtonClick(activity, notification) }) {
                notificationButtonLabel(notification)
            }
        }
    }
}
