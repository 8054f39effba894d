/*
 * Shows the carpool verification top bar with the current review status as a colored chip in its
 * trailing actions. The status string is matched twice, once for the localized label and once for
 * the colors, and any unmatched value falls back to the "not created" label with neutral colors.
 */
package com.selnenix.vl.carpool.verification.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.courier.verification.components.VerificationColors
import com.selnenix.vl.ui.KupolTopBar

/**
 * Passes onBack straight to KupolTopBar; the 12dp spacer after the chip keeps it off the bar's
 * trailing edge.
 */
@Composable
fun CarpoolVerificationHeader(
    status: String,
    onBack: () -> Unit
) {
    KupolTopBar(
        title = stringResource(R.string.carpool_verification_title),
        subtitle = stringResource(R.string.carpool_verification_subtitle),
        onBack = onBack,
        actions = {
            CarpoolVerificationStatusChip(status = status)
            Spacer(Modifier.width(12.dp))
        }
    )
}

@Composable
fun CarpoolVerificationStatusChip(
    status: String,
    modifier: Modifier = Modifier
) {
    // Any status outside these five, including unexpected casing, shows the "not created" label.
    val labelResId = when (status) {
        "approved" -> R.string.carpool_verification_status_approved
        "rejected" -> R.string.carpool_verification_status_rejected
        "needs_fix" -> R.string.carpool_verification_status_needs_fix
        "pending_review" -> R.string.carpool_verification_status_pending_review
        "draft" -> R.string.carpool_verification_status_draft
        else -> R.string.carpool_verification_status_not_created
    }
    // Keep this in step with the label mapping above: "draft" has its own label but falls through
    // to the neutral colors here.
    val (background, textColor) = when (status) {
        "approved" -> VerificationColors.successLight to VerificationColors.success
        "rejected" -> VerificationColors.errorLight to VerificationColors.error
        "needs_fix" -> VerificationColors.warningLight to VerificationColors.warning
        "pending_review" -> VerificationColors.infoLight to VerificationColors.info
        else -> Color(0xFFF1F5F9) to Color(0xFF334155)
    }
    // The caller's modifier goes on the Surface, so size or placement changes apply to the whole
    // chip.
    Surface(
        color = background,
        shape = RoundedCornerShape(20.dp),
        modifier = modifier
    ) {
        // Padding sits inside the Surface, so the background extends 10dp and 5dp around the text.
        Text(
            text = stringResource(labelResId),
            color = textColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}
