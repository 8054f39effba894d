/*
 * Draws the courier verification top bar, with a status chip in its actions slot, and the chip
 * itself. The chip turns a status string into a label resource and a background and text colour
 * pair through two separate when blocks, so a status needs a branch in each to get both its own
 * text and its own colours. Unmatched statuses get the not-created label and a neutral slate pair.
 */
package com.selnenix.vl.courier.verification.components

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
import com.selnenix.vl.ui.KupolTopBar

@Composable
internal fun VerificationHeader(
    status: String,
    onBack: () -> Unit,
) {
    // The actions slot adds a 12dp spacer after the chip, which keeps a gap after it.
    KupolTopBar(
        title = stringResource(R.string.courier_verification_title),
        subtitle = stringResource(R.string.courier_verification_subtitle),
        onBack = onBack,
        actions = {
            VerificationStatusChip(status = status)
            Spacer(Modifier.width(12.dp))
        },
    )
}

@Composable
fun VerificationStatusChip(status: String, modifier: Modifier = Modifier) {
    // Matching is exact, so a value not listed here, including a different casing such as
    // "Approved", shows the not-created label.
    val label = when (status) {
        "approved" -> R.string.courier_verification_status_approved
        "pending_review" -> R.string.courier_verification_status_pending_review
        "needs_fix" -> R.string.courier_verification_status_needs_fix
        "rejected" -> R.string.courier_verification_status_rejected
        "draft" -> R.string.courier_verification_status_draft
        else -> R.string.courier_verification_status_not_created
    }
    // Draft has its own label above but no branch here, so "draft" gets the same neutral slate
    // colours as an unknown status.
    val (bg, fg) = when (status) {
        "approved" -> VerificationColors.successLight to VerificationColors.success
        "pending_review" -> VerificationColors.infoLight to VerificationColors.info
        "needs_fix" -> VerificationColors.warningLight to VerificationColors.warning
        "rejected" -> VerificationColors.errorLight to VerificationColors.error
        else -> Color(0xFFF1F5F9) to Color(0xFF334155)
    }
    // The caller's modifier goes on the Surface, so any size or padding it sets applies to the
    // rounded chip around the text.
    Surface(modifier = modifier, shape = RoundedCornerShape(20.dp), color = bg) {
        Text(
            text = stringResource(label),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
