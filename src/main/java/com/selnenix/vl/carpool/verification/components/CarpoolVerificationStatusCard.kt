/*
 * Shows a verification card for a status string, with an icon, colours and a hint picked from that
 * status, plus an optional message panel below. The `when` block maps the status to one
 * `StatusStyle` on each composition, and only the hint row reads from it. The message panel
 * depends only on `statusMessage`, not on `status`. It appears only when the message has non-blank
 * text and always uses the error colours.
 */
package com.selnenix.vl.carpool.verification.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.components.VerificationColors

/**
 * `status` is matched exactly and is case-sensitive, so "Approved" or an empty string falls
 * through to the neutral `else` style. A null or blank `statusMessage` hides the lower panel.
 */
@Composable
fun CarpoolVerificationStatusCard(
    status: String,
    statusMessage: String?,
    modifier: Modifier = Modifier,
) {
    // For the four known statuses, the border is the tint colour at 30% alpha. The neutral
    // fallback uses the card border colour instead. The fallback also shows the same ready hint
    // resource that "rejected" uses.
    val style = when (status) {
        "rejected" -> StatusStyle(
            icon = Icons.Default.Warning,
            tint = VerificationColors.error,
            background = VerificationColors.errorLight,
            border = VerificationColors.error.copy(alpha = 0.3f),
            hintRes = R.string.carpool_verification_hint_ready,
        )

        "needs_fix" -> StatusStyle(
            icon = Icons.Default.Edit,
            tint = VerificationColors.warning,
            background = VerificationColors.warningLight,
            border = VerificationColors.warning.copy(alpha = 0.3f),
            hintRes = R.string.carpool_verification_hint_fix,
        )

        "approved" -> StatusStyle(
            icon = Icons.Default.CheckCircle,
            tint = VerificationColors.success,
            background = VerificationColors.successLight,
            border = VerificationColors.success.copy(alpha = 0.3f),
            hintRes = R.string.carpool_verification_hint_approved,
        )

        "pending_review" -> StatusStyle(
            icon = Icons.Default.HourglassEmpty,
            tint = VerificationColors.info,
            background = VerificationColors.infoLight,
            border = VerificationColors.info.copy(alpha = 0.3f),
            hintRes = R.string.carpool_verification_hint_pending,
        )

        else -> StatusStyle(
            icon = Icons.Default.Info,
            tint = VerificationColors.textSecondary,
            background = Color(0xFFF8FAFC),
            border = VerificationColors.cardBorder,
            hintRes = R.string.carpool_verification_hint_ready,
        )
    }

    // `clip` comes before `background` so the fill follows the 14dp rounded corners. The `border`
    // reuses the same shape. `padding` comes last, so it insets the content inside the border
    // rather than outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(VerificationColors.cardBackground)
            .border(
                width = 1.dp,
                color = VerificationColors.cardBorder,
                shape = RoundedCornerShape(14.dp),
            )
            .padding(14.dp),
    ) {
        // Alignment.Top keeps the icon level with the first line of the hint when the hint wraps
        // onto several lines. The modifier order here is the same as on the outer card, with a
        // 10dp radius.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(style.background)
                .border(
                    width = 1.dp,
                    color = style.border,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null `contentDescription` makes accessibility services skip the icon, so the
            // status is announced only through the hint text beside it.
            Icon(
                imageVector = style.icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = style.tint,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // `weight(1f)` gives the text whatever width is left after the 20dp icon and the 10dp
            // spacer, so long hints wrap instead of overflowing the row.
            Text(
                text = stringResource(style.hintRes),
                modifier = Modifier.weight(1f),
                color = VerificationColors.textPrimary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }

        // `isNullOrBlank` hides a message made only of whitespace, such as "   ". Switching
        // between blank and non-blank text runs the expand-and-fade or shrink-and-fade animation.
        AnimatedVisibility(
            visible = !statusMessage.isNullOrBlank(),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut(),
        ) {
            // The top padding is applied before `clip` and `background`, so the 10dp gap above the
            // panel stays transparent and outside the rounded fill.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(VerificationColors.errorLight)
                    .border(
                        width = 1.dp,
                        color = VerificationColors.error.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(12.dp),
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.carpool_verification_status_title),
                        color = VerificationColors.error,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The `?: ""` is needed because `statusMessage` is still nullable inside this
                    // lambda. While the exit animation runs after the message becomes null, the
                    // panel is still composed and shows this empty string as it shrinks.
                    Text(
                        text = statusMessage ?: "",
                        modifier = Modifier.padding(top = 4.dp),
                        color = VerificationColors.error,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                }
            }
        }
    }
}
