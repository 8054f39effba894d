/*
 * Renders the carpool verification card: a title, three document upload blocks and a
 * rules-acceptance checkbox, all read from one CarpoolVerificationUiState. Each block is tied to a
 * fixed document type string, which is used to look up its file through fileUrl, to set its
 * loading flag by comparing with activeUploadType, and as the argument passed to the shared
 * gallery, camera and remove callbacks. The caller owns all state; this code only reads it and
 * reports user actions upward, with canEdit gating both the uploads and the checkbox.
 */
package com.selnenix.vl.carpool.verification.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.carpool.verification.CarpoolVerificationUiState
import com.selnenix.vl.courier.verification.components.VerificationColors
import com.selnenix.vl.courier.verification.components.VerificationDocBlock

/**
 * Stateless entry point: every value shown comes from state, and every action goes out through one
 * of the four callbacks, so the card changes only when the caller supplies a new state.
 */
@Composable
fun CarpoolVerificationDocumentsCard(
    state: CarpoolVerificationUiState,
    onGallery: (String) -> Unit,
    onCamera: (String) -> Unit,
    onRemove: (String) -> Unit,
    onRulesAccepted: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clip and border, so the background and the outline share the same
    // rounded corners.
    val shape = RoundedCornerShape(14.dp)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(VerificationColors.cardBackground)
            .border(1.dp, VerificationColors.cardBorder, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.carpool_verification_files_title),
            color = VerificationColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )

        // The type string here must match the keys that fileUrl and activeUploadType use, and it
        // is repeated in all five places below. remember keyed on each callback rebuilds the
        // wrapping lambda only when that callback's identity changes, so the block receives stable
        // lambdas across recompositions.
        VerificationDocBlock(
            title = stringResource(R.string.carpool_verification_doc_license_title),
            hint = stringResource(R.string.carpool_verification_doc_license_hint),
            imageSource = state.fileUrl("driver_license"),
            loading = state.activeUploadType == "driver_license",
            canUpload = state.canEdit,
            onGallery = remember(onGallery) { { onGallery("driver_license") } },
            onCamera = remember(onCamera) { { onCamera("driver_license") } },
            onRemove = remember(onRemove) { { onRemove("driver_license") } },
        )

        // Same wiring as the license block, keyed by the selfie type string; while an upload runs,
        // only the block whose type equals activeUploadType shows loading.
        VerificationDocBlock(
            title = stringResource(R.string.carpool_verification_doc_selfie_title),
            hint = stringResource(R.string.carpool_verification_doc_selfie_hint),
            imageSource = state.fileUrl("selfie_with_license"),
            loading = state.activeUploadType == "selfie_with_license",
            canUpload = state.canEdit,
            onGallery = remember(onGallery) { { onGallery("selfie_with_license") } },
            onCamera = remember(onCamera) { { onCamera("selfie_with_license") } },
            onRemove = remember(onRemove) { { onRemove("selfie_with_license") } },
        )

        // Third block, keyed by the pass type string; canEdit disables uploads here as in the
        // other two blocks.
        VerificationDocBlock(
            title = stringResource(R.string.carpool_verification_doc_pass_title),
            hint = stringResource(R.string.carpool_verification_doc_pass_hint),
            imageSource = state.fileUrl("zato_pass"),
            loading = state.activeUploadType == "zato_pass",
            canUpload = state.canEdit,
            onGallery = remember(onGallery) { { onGallery("zato_pass") } },
            onCamera = remember(onCamera) { { onCamera("zato_pass") } },
            onRemove = remember(onRemove) { { onRemove("zato_pass") } },
        )

        // The acceptance flag is passed straight through, so the checkbox reflects whatever
        // rulesAccepted the caller holds.
        CarpoolRulesRow(
            accepted = state.rulesAccepted,
            canEdit = state.canEdit,
            onCheckedChange = onRulesAccepted,
        )
    }
}

/**
 * Checkbox row whose colors animate between an accepted and an unaccepted look.
 */
@Composable
private fun CarpoolRulesRow(
    accepted: Boolean,
    canEdit: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Animates the background between successLight when accepted and a fixed color otherwise,
    // instead of switching at once.
    val containerColor by animateColorAsState(
        targetValue = if (accepted) VerificationColors.successLight else Color(0xFFF8FAFC),
        label = "rules_bg",
    )
    // When accepted, the border uses the success color at 40% opacity; otherwise it uses the
    // normal card border.
    val borderColor by animateColorAsState(
        targetValue = if (accepted) {
            VerificationColors.success.copy(alpha = 0.4f)
        } else {
            VerificationColors.cardBorder
        },
        label = "rules_border",
    )

    // The 10 dp rounded shape is given to both clip and border so the animated fill and outline
    // line up.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(containerColor)
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox keeps no state of its own, so a tap only shows up once the caller updates
        // accepted. The callback checks canEdit again besides enabled, so it does nothing while
        // editing is off.
        Checkbox(
            checked = accepted,
            onCheckedChange = remember(canEdit, onCheckedChange) {
                { checked -> if (canEdit) onCheckedChange(checked) }
            },
            modifier = Modifier.size(24.dp),
            enabled = canEdit,
            colors = CheckboxDefaults.colors(
                checkedColor = VerificationColors.success,
                uncheckedColor = VerificationColors.inputBorder,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // The label switches to the hint color when editing is off, matching the disabled
        // checkbox.
        Text(
            text = stringResource(R.string.carpool_verification_rules_accepted),
            color = if (canEdit) VerificationColors.textPrimary else VerificationColors.textHint,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}
