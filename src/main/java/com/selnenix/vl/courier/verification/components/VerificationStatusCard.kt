/*
 * Renders a courier's verification state as a rounded card. A status string picks an icon, colours
 * and a hint text, and any status that is not one of the four known values falls back to a neutral
 * style. Below the hint, an optional message slides into view in an error-coloured box whenever it
 * holds non-blank text.
 */
package com.selnenix.vl.courier.verification.components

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

@Composable
fun VerificationStatusCard(status: String, message: String?, modifier: Modifier = Modifier) {
    // Destructuring takes StatusStyle's component functions in declaration order, so the five
    // names on the left must match that order or colours and icons would swap silently. Matching
    // is exact and case-sensitive: "Approved" or an empty string lands in the else branch.
    val (icon, iconTint, cardBg, borderColor, hintRes) = when (status) {
        "pending_review" -> StatusStyle(
            icon = Icons.Default.HourglassEmpty,
            iconTint = VerificationColors.info,
            cardBg = VerificationColors.infoLight,
            borderColor = VerificationColors.info.copy(alpha = 0.3f),
            hintRes = R.string.courier_verification_hint_pending
        )
        "needs_fix" -> StatusStyle(
            icon = Icons.Default.Edit,
            iconTint = VerificationColors.warning,
            cardBg = VerificationColors.warningLight,
            borderColor = VerificationColors.warning.copy(alpha = 0.3f),
            hintRes = R.string.courier_verification_hint_fix
        )
        "approved" -> StatusStyle(
            icon = Icons.Default.CheckCircle,
            iconTint = VerificationColors.success,
            cardBg = VerificationColors.successLight,
            borderColor = VerificationColors.success.copy(alpha = 0.3f),
            hintRes = R.string.courier_verification_hint_approved
        )
        "rejected" -> StatusStyle(
            icon = Icons.Default.Warning,
            iconTint = VerificationColors.error,
            cardBg = VerificationColors.errorLight,
            borderColor = VerificationColors.error.copy(alpha = 0.3f),
            hintRes = R.string.courier_verification_hint_ready
        )
        else -> StatusStyle(
            icon = Icons.Default.Info,
            iconTint = VerificationColors.textSecondary,
            cardBg = Color(0xFFF8FAFC),
            borderColor = VerificationColors.cardBorder,
            hintRes = R.string.courier_verification_hint_ready
        )
    }

    // Clip comes before background so the fill follows the 14dp corners. Padding comes last so the
    // 14dp inset sits inside the border rather than around it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(VerificationColors.cardBackground)
            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(14.dp))
            .padding(14.dp)
    ) {
        // The inner row repeats the clip, background, border and padding order with a 10dp radius
        // and the status-specific tint and border chosen above.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(cardBg)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // contentDescription is null, so screen readers skip the icon and get the status only
            // from the hint text beside it.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = iconTint,
                modifier = Modifier.size(20.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))

            // weight(1f) gives the hint all the width left after the 20dp icon and 10dp spacer.
            // Long translations then wrap onto more lines instead of pushing the row past the card
            // edge.
            Text(
                text = stringResource(hintRes),
                color = VerificationColors.textPrimary,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                modifier = Modifier.weight(1f)
            )
        }

        // Null, empty and whitespace-only messages all hide the box. A message changing from text
        // to blank plays the shrink-and-fade exit instead of vanishing at once.
        AnimatedVisibility(
            visible = !message.isNullOrBlank(),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // The top padding is applied before clip, so the 10dp gap sits outside the rounded
            // error box rather than inside it. The box uses error colours for every status,
            // including approved.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(VerificationColors.errorLight)
                    .border(1.dp, VerificationColors.error.copy(alpha = 0.2f), RoundedCornerShape(10.dp))
                    .padding(12.dp)
            ) {
                Column {
                    Text(
                        text = stringResource(R.string.courier_verification_status_title),
                        color = VerificationColors.error,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // orEmpty() is needed because message stays nullable inside the lambda. During
                    // the exit animation the content can recompose after message has become null,
                    // and an empty string keeps Text drawable.
                    Text(
                        text = message.orEmpty(),
                        color = VerificationColors.error,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
            }
        }
    }
}
