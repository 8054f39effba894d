/*
 * Decides everything from photoCheck.status. "ok" returns before composing anything,
 * "pending_review" shows a title and a message with no button, and any other status shows the
 * required title, a message and a button that calls onOpenPhotoCheck. isOnline changes only the
 * pending message.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierPhotoCheckDto
import com.selnenix.vl.R

/**
 * Cabinet card of the photo check. A passed check ("ok") shows nothing; a check under review shows
 * only its message; any other status asks for photos and opens the photo-control screen.
 */
@Composable
internal fun CourierPhotoControlCard(
    photoCheck: CourierPhotoCheckDto,
    isOnline: Boolean,
    onOpenPhotoCheck: () -> Unit,
) {
    // Returning early leaves no card and no padding in the cabinet for a passed check.
    if (photoCheck.status == "ok") return
    CourierSectionCard(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        val pending = photoCheck.status == "pending_review"
        Text(
            stringResource(if (pending) R.string.photo_control_pending_title else R.string.photo_control_required_title),
            color = CourierColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        // The first match wins: a pending check by its online state, then a reject reason, then an
        // overdue check, then the intro. So a check that is both rejected and overdue shows the
        // reject reason.
        val message = when {
            pending && isOnline -> stringResource(R.string.photo_control_pending_online_message)
            pending -> stringResource(R.string.photo_control_pending_message)
            photoCheck.rejectReason != null -> stringResource(R.string.photo_control_rejected_format, photoCheck.rejectReason)
            photoCheck.overdue -> stringResource(R.string.photo_control_overdue)
            else -> stringResource(R.string.photo_control_intro)
        }
        Text(message, color = CourierColors.textSecondary)
        // Only checks that are neither ok nor pending reach the button that opens the
        // photo-control screen.
        if (!pending) {
            Spacer(Modifier.height(10.dp))
            Button(
                onClick = onOpenPhotoCheck,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                content = photoControlOpenContent,
            )
        }
    }
}
