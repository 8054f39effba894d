/*
 * Renders a courier-profile status banner. The status string is normalized once. Two parallel
 * `when` blocks then map it to a message and to an icon-and-colour style. A Row draws the icon
 * beside the message, and any unrecognized status falls back to a neutral style with a prompt to
 * complete the profile.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CourierStatusCard(status: String, modifier: Modifier = Modifier) {
    // Trimming and lowercasing lets inputs such as " Approved " match "approved". Both `when`
    // blocks key on this value, so it must be computed once before them.
    val normalizedStatus = status.trim().lowercase()
    // Any value not listed here, including an empty or blank status, gets the fallback prompt.
    val message = when (normalizedStatus) {
        "approved"       -> "Профиль одобрен. Можно включать режим «На линии» и принимать предложения."
        "suspended"      -> "Профиль приостановлен. Обратитесь к поддержке для восстановления."
        "blocked"        -> "Профиль заблокирован. Обратитесь к администратору."
        "pending_review" -> "Профиль на проверке. Модератор рассмотрит заявку в ближайшее время."
        else             -> "Заполните профиль и отправьте на модерацию, чтобы начать работу."
    }

    // Destructuring is positional through the data class component functions, so each Quadruple
    // must stay in the order icon, icon colour, background, border. Its keys must match the
    // message block. Known statuses use their accent colour at 25% alpha as the border, while the
    // fallback uses the plain card border.
    val (icon, iconColor, bgColor, borderColor) = when (normalizedStatus) {
        "approved"       -> Quadruple(Icons.Filled.CheckCircle,   CourierColors.success,   CourierColors.successContainer, CourierColors.success.copy(alpha = 0.25f))
        "suspended"      -> Quadruple(Icons.Filled.PauseCircle,   CourierColors.warning,   CourierColors.warningContainer, CourierColors.warning.copy(alpha = 0.25f))
        "blocked"        -> Quadruple(Icons.Filled.Block,          CourierColors.error,     CourierColors.errorContainer,   CourierColors.error.copy(alpha = 0.25f))
        "pending_review" -> Quadruple(Icons.Filled.HourglassEmpty, CourierColors.info,      CourierColors.infoContainer,    CourierColors.info.copy(alpha = 0.25f))
        else             -> Quadruple(Icons.Filled.Info,           CourierColors.textHint,  CourierColors.neutralContainer, CourierColors.cardBorder)
    }

    // Clip and border share the same 14dp shape so the background stays inside the rounded
    // outline. Padding comes last so it insets the content within that border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(14.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The description is null because the icon only decorates the adjacent message text.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconColor)
        Spacer(Modifier.width(10.dp))
        Text(
            text = message,
            color = CourierColors.textPrimary,
            fontSize = 13.sp,
            lineHeight = 19.sp,
        )
    }
}

/** Four values of one status style: icon, icon colour, background, border. */
private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
