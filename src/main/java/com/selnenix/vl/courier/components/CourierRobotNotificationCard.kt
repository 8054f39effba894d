/*
 * Shows the outcome of an automated voice call to a customer, driven by the string status field of
 * CourierRobotNotificationDto. The full card maps each status to a colour, an icon and a message,
 * and draws a spinner instead of the icon while a call is in progress and the data is fresh. The
 * compact attention row appears only when the DTO asks for action. Both composables only read the
 * DTO, and the card formats times through CourierFormatters with the given zone.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierRobotNotificationDto

/**
 * isStale marks cached data: it suppresses the spinner and adds a note asking for a refresh. The
 * optional title is drawn first, only when non-null.
 */
@Composable
fun CourierRobotNotificationCard(
    notification: CourierRobotNotificationDto,
    zoneId: String?,
    isStale: Boolean,
    title: String? = null,
) {
    // Only played, failed and no_answer get fixed colours; calling, pending and any other status
    // fall back to onSurfaceVariant. This one colour tints the icon, the spinner and the status
    // text, and at 8% alpha it fills the background.
    val color =
        when (notification.status) {
            "played" -> Color(0xFF15803D)
            "failed" -> Color(0xFFB91C1C)
            "no_answer" -> Color(0xFFB45309)
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    // "unknown" shares the error icon with "failed" but keeps the neutral colour, because the
    // colour mapping has no branch for it.
    val icon =
        when (notification.status) {
            "played" -> Icons.Default.CheckCircle
            "failed", "unknown" -> Icons.Default.ErrorOutline
            "no_answer" -> Icons.Default.PhoneMissed
            else -> Icons.Default.Phone
        }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.08f),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A stale in-progress notification shows the status icon rather than a spinner, so old
            // data never looks live.
            if (notification.inProgress && !isStale) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = color,
                )
            } else {
                Icon(icon, null, tint = color, modifier = Modifier.size(20.dp))
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                title?.let { Text(it, color = MaterialTheme.colorScheme.onSurface) }
                Text("Голосовой звонок · Везёт заказ", style = MaterialTheme.typography.labelMedium)
                // Any status not listed, including "unknown", reads as an unconfirmed result.
                val statusText =
                    when (notification.status) {
                        "played" -> "Сообщение воспроизведено"
                        "calling" -> "КУПОЛ звонит клиенту…"
                        "pending" -> "Ожидаем автоматического звонка"
                        "failed" -> "Голосовое уведомление не завершено"
                        "no_answer" -> "Не дозвонились"
                        "skipped" -> "Автоматическое уведомление не выполнялось"
                        else -> "Результат звонка не подтверждён"
                    }
                Text(statusText, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                if (notification.status == "played") Text("Клиент ответил на звонок КУПОЛ", style = MaterialTheme.typography.bodySmall)
                if (notification.status == "no_answer") Text("Клиент не ответил на автоматический звонок", style = MaterialTheme.typography.bodySmall)
                // The server message is shown only for failures and only when it has visible text.
                if (notification.status == "failed" && notification.message.isNotBlank()) Text(notification.message, style = MaterialTheme.typography.bodySmall)
                if (notification.actionRequired) {
                    Text(
                        "Рекомендуем связаться с получателем: звонок через КУПОЛ или доступное SMS",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Played calls show the finish time; others prefer the attempt time.
                val at = if (notification.status == "played") notification.finishedAt else notification.attemptedAt ?: notification.finishedAt
                // For statuses other than played, the elvis falls back to finishedAt when
                // attemptedAt is null. When the chosen time is still null, no time line is drawn.
                if (at != null) Text(CourierFormatters.dateTime(at, zoneId), style = MaterialTheme.typography.labelSmall)
                if (isStale) {
                    Text("Сохранённые данные. Статус требует обновления.", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

@Composable
fun CourierRobotAttention(dto: CourierRobotNotificationDto?) {
    // Draws nothing for a null DTO or one not flagged actionRequired, so callers can pass the DTO
    // without checking it first.
    if (dto == null || !dto.actionRequired) return
    // Only no_answer is amber. Every other status that needs action, for example failed or
    // pending, is shown in red with the generic failure text.
    val color = Color(if (dto.status == "no_answer") 0xFFB45309 else 0xFFB91C1C)
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PhoneMissed, null, tint = color, modifier = Modifier.size(16.dp))
        Text(
            text = if (dto.status == "no_answer") "Клиент не ответил" else "Уведомление клиента не выполнено",
            color = color,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
