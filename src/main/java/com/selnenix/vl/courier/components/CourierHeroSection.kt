/*
 * Renders the top of the courier cabinet: a top bar with a back action and a status badge, then a
 * warning strip with the moderator's comment when there is one. The profile status is normalized
 * once and handed to the private badge, which maps that key to a label and takes its colors from
 * CourierColors using the same key.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun CourierHeroSection(
    profile: CourierProfileDto,
    onBack: () -> Unit
) {
    // Trimming and lowercasing here lets a value such as " Approved " match the "approved" branch;
    // any unmatched value, including an empty one, gets the draft label.
    val status = profile.status.trim().lowercase()
    KupolTopBar(
        title = "Кабинет курьера",
        onBack = onBack,
        actions = {
            CourierStatusBadge(status = status)
            Spacer(Modifier.width(4.dp))
        }
    )
    // A null comment becomes empty and is skipped, and the literal text "null" in any letter case
    // is also treated as no comment.
    val comment = profile.moderatorComment?.trim().orEmpty()
    if (comment.isNotBlank() && !comment.equals("null", ignoreCase = true)) {
        // The first padding sits outside the background, leaving a 14/6 dp margin around the
        // rounded fill, while the second insets the content 12 dp inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .background(CourierColors.warningContainer, RoundedCornerShape(10.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The null content description marks the icon as decorative.
            Icon(
                Icons.Default.Warning,
                null,
                Modifier.size(16.dp).padding(top = 1.dp),
                tint = CourierColors.warning
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Комментарий модератора: $comment",
                color = Color(0xFF92400E),
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun CourierStatusBadge(status: String) {
    val statusText = when (status) {
        "pending_review" -> "На проверке"
        "approved" -> "Одобрен"
        "blocked" -> "Заблокирован"
        "suspended" -> "Приостановлен"
        else -> "Черновик"
    }
    // Alpha 0.92 makes the badge fill slightly translucent.
    Surface(
        color = CourierColors.statusContainerColor(status).copy(alpha = 0.92f),
        shape = RoundedCornerShape(20.dp)
    ) {
        Text(
            statusText,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = CourierColors.statusColor(status),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
