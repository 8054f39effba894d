/*
 * Renders the courier verification card, made of three fixed document upload blocks, an optional
 * transport photo block and a rules-acceptance row. Each block is tied to a document type string.
 * That string is used to look up its image with state.fileUrl, to decide its loading flag by
 * comparing it with state.activeUploadType, and as the argument passed back through the shared
 * onGallery, onCamera and onRemove callbacks. The transport block is shown only while
 * state.transportPhotoFileType is non-null, and it animates in and out. RulesRow animates its
 * colors from the checked flag and forwards checkbox changes only while editing is allowed.
 */
package com.selnenix.vl.courier.verification.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import com.selnenix.vl.courier.verification.VerificationUiState

/**
 * Holds no state of its own: everything comes from VerificationUiState, and every user action goes
 * out through the callbacks, so the caller must update the state for the screen to change. All
 * blocks take canUpload from state.canEdit, so they can all be uploaded to, or none can.
 */
@Composable

fun VerificationDocumentsCard(

    state: VerificationUiState,

    onGallery: (String) -> Unit,

    onCamera: (String) -> Unit,

    onRemove: (String) -> Unit,

    onRulesAccepted: (Boolean) -> Unit,

    modifier: Modifier = Modifier,

) {

    Column(

        modifier = modifier

            .fillMaxWidth()

            .clip(RoundedCornerShape(14.dp))

            .background(VerificationColors.cardBackground)

            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(14.dp))

            .padding(16.dp),

        verticalArrangement = Arrangement.Top,

        horizontalAlignment = Alignment.Start,

    ) {

        Text(

            text = stringResource(R.string.courier_verification_files_title),

            fontSize = 16.sp,

            fontWeight = FontWeight.Bold,

            color = VerificationColors.textPrimary,

        )

        // A block shows its loading state only while activeUploadType equals its own type string,
        // for example "passport" here. Each callback is wrapped in remember keyed on the parent
        // callback, so the block receives the same lambda instance across recompositions until the
        // parent passes a new function.
        VerificationDocBlock(

            title = stringResource(R.string.courier_verification_doc_passport_title),

            hint = stringResource(R.string.courier_verification_doc_passport_hint),

            imageSource = state.fileUrl("passport"),

            loading = state.activeUploadType == "passport",

            canUpload = state.canEdit,

            onGallery = remember(onGallery) { { onGallery("passport") } },

            onCamera = remember(onCamera) { { onCamera("passport") } },

            onRemove = remember(onRemove) { { onRemove("passport") } },

            modifier = Modifier.padding(top = 14.dp),

        )

        VerificationDocBlock(

            title = stringResource(R.string.courier_verification_doc_selfie_title),

            hint = stringResource(R.string.courier_verification_doc_selfie_hint),

            imageSource = state.fileUrl("selfie_with_passport"),

            loading = state.activeUploadType == "selfie_with_passport",

            canUpload = state.canEdit,

            onGallery = remember(onGallery) { { onGallery("selfie_with_passport") } },

            onCamera = remember(onCamera) { { onCamera("selfie_with_passport") } },

            onRemove = remember(onRemove) { { onRemove("selfie_with_passport") } },

            modifier = Modifier.padding(top = 12.dp),

        )

        VerificationDocBlock(

            title = stringResource(R.string.courier_verification_doc_pass_title),

            hint = stringResource(R.string.courier_verification_doc_pass_hint),

            imageSource = state.fileUrl("zato_pass"),

            loading = state.activeUploadType == "zato_pass",

            canUpload = state.canEdit,

            onGallery = remember(onGallery) { { onGallery("zato_pass") } },

            onCamera = remember(onCamera) { { onCamera("zato_pass") } },

            onRemove = remember(onRemove) { { onRemove("zato_pass") } },

            modifier = Modifier.padding(top = 12.dp),

        )

        // Copied into a local val so that the null check inside the AnimatedVisibility content can
        // smart-cast it to a non-null String for the calls below.
        val transportPhotoFileType = state.transportPhotoFileType

        AnimatedVisibility(

            visible = transportPhotoFileType != null,

            enter = expandVertically() + fadeIn(),

            exit = shrinkVertically() + fadeOut(),

        ) {

            // AnimatedVisibility keeps composing its content while the exit animation runs, and by
            // then this value is already null. The early return skips the block in that case
            // instead of passing null on.
            if (transportPhotoFileType == null) return@AnimatedVisibility

            // Only the exact courierType "bicycle" selects the bicycle texts. Any other value,
            // including null or a value such as "car", falls through to the car texts. The hint
            // below follows the same rule.
            val titleRes = if (state.courierType == "bicycle") {

                R.string.courier_verification_doc_bicycle_photo_title

            } else {

                R.string.courier_verification_doc_car_photo_title

            }

            val hintRes = if (state.courierType == "bicycle") {

                R.string.courier_verification_doc_bicycle_photo_hint

            } else {

                R.string.courier_verification_doc_car_photo_hint

            }

            VerificationDocBlock(

                title = stringResource(titleRes),

                hint = stringResource(hintRes),

                imageSource = state.fileUrl(transportPhotoFileType),

                loading = state.activeUploadType == transportPhotoFileType,

                canUpload = state.canEdit,

                onGallery = remember(onGallery, transportPhotoFileType) {

                    { onGallery(transportPhotoFileType) }

                },

                onCamera = remember(onCamera, transportPhotoFileType) {

                    { onCamera(transportPhotoFileType) }

                },

                onRemove = remember(onRemove, transportPhotoFileType) {

                    { onRemove(transportPhotoFileType) }

                },

                modifier = Modifier.padding(top = 12.dp),

            )

        }

        // The checkbox shows state.rulesAccepted and is editable under the same canEdit flag as
        // the uploads.
        RulesRow(

            checked = state.rulesAccepted,

            enabled = state.canEdit,

            onRulesAccepted = onRulesAccepted,

            modifier = Modifier.padding(top = 16.dp),

        )

    }

}

/**
 * Draws the acceptance checkbox with its label inside a bordered row whose colors animate between
 * the unchecked and the accepted look.
 */
@Composable

private fun RulesRow(

    checked: Boolean,

    enabled: Boolean,

    onRulesAccepted: (Boolean) -> Unit,

    modifier: Modifier = Modifier,

) {

    // animateColorAsState moves smoothly to the new target whenever checked flips, and .value
    // reads the current in-between color on each frame. The label only names the animation for
    // tooling.
    val background = animateColorAsState(

        targetValue = if (checked) VerificationColors.successLight else Color(0xFFF8FAFC),

        label = "rules_bg",

    ).value

    val border = animateColorAsState(

        targetValue = if (checked) VerificationColors.success.copy(alpha = 0.40f) else VerificationColors.cardBorder,

        label = "rules_border",

    ).value

    Row(

        modifier = modifier

            .fillMaxWidth()

            .clip(RoundedCornerShape(10.dp))

            .background(background)

            .border(1.dp, border, RoundedCornerShape(10.dp))

            .padding(horizontal = 10.dp, vertical = 6.dp),

        horizontalArrangement = Arrangement.Start,

        verticalAlignment = Alignment.CenterVertically,

    ) {

        // The change handler forwards the new value only while enabled is true. It is remembered
        // on both enabled and onRulesAccepted, so a change to either one builds a new handler.
        Checkbox(

            checked = checked,

            enabled = enabled,

            onCheckedChange = remember(enabled, onRulesAccepted) {

                { value -> if (enabled) onRulesAccepted(value) }

            },

            modifier = Modifier.size(24.dp),

            colors = CheckboxDefaults.colors(

                checkedColor = VerificationColors.success,

                uncheckedColor = VerificationColors.inputBorder,

            ),

        )

        Spacer(Modifier.width(8.dp))

        Text(

            text = stringResource(R.string.courier_verification_rules_accepted),

            fontSize = 13.sp,

            lineHeight = 18.sp,

            color = if (enabled) VerificationColors.textPrimary else VerificationColors.textHint,

        )

    }

}
