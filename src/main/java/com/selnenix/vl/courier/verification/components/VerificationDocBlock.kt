/*
 * Renders one verification document card with a title, a hint, a 200dp preview area, three action
 * buttons and an upload status line. The caller owns all state. The card derives hasDoc from
 * whether imageSource is non-blank and reads loading and canUpload to decide what is shown and
 * enabled. Taps go back to the caller through the three callbacks. The preview loads imageSource
 * into a platform ImageView through SecureDocumentImageLoader, and a fading scrim with a spinner
 * covers the preview while loading is true.
 */
package com.selnenix.vl.courier.verification.components

import android.widget.ImageView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.R
import com.selnenix.vl.SecureDocumentImageLoader

@Composable
fun VerificationDocBlock(
    title: String,
    hint: String,
    imageSource: String?,
    loading: Boolean,
    canUpload: Boolean,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier.Companion,
) {
    // Null, empty and whitespace-only sources all count as no document, so a blank string shows
    // the placeholder text, disables the clear button and reports not uploaded.
    val hasDoc = !imageSource.isNullOrBlank()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VerificationColors.inputBackground)
            .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(
            title,
            color = VerificationColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            hint,
            color = VerificationColors.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 3.dp),
        )
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(VerificationColors.divider)
                .border(1.dp, VerificationColors.cardBorder, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Companion.Center,
        ) {
            if (hasDoc) {
                // The factory runs once to build the ImageView, and update runs after creation and
                // again on recomposition with a new imageSource, so the loader call sits in
                // update; putting it in the factory would leave the first image showing after the
                // source changes.
                AndroidView(
                    factory = { ctx ->
                        ImageView(ctx).apply {
                            // CENTER_CROP fills the whole 200dp box and crops what overflows, so
                            // tall or wide photos are not letterboxed.
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            contentDescription = ctx.getString(R.string.courier_verification_preview_content)
                        }
                    },
                    update = { iv ->
                        SecureDocumentImageLoader.load(iv, imageSource, R.drawable.bg_doc_preview_placeholder)
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(
                    stringResource(R.string.courier_verification_preview_placeholder),
                    color = VerificationColors.textHint,
                    fontSize = 13.sp,
                )
            }
            // The overlay is declared after the preview content, so the Box draws it on top;
            // placing it earlier would leave the scrim hidden behind the image.
            DocUploadOverlay(loading)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Gallery and camera share the rule canUpload && !loading, so no new pick can start
            // while an upload is running. weight(1f) gives each of the three tiles an equal share
            // of the row after the two 8dp gaps.
            DocActionButton(
                icon = Icons.Default.Photo,
                label = stringResource(R.string.courier_verification_upload_gallery_short),
                enabled = canUpload && !loading,
                enabledContainer = VerificationColors.primaryBlueLight,
                enabledContent = VerificationColors.primaryBlue,
                onClick = onGallery,
                modifier = Modifier.weight(1f),
            )
            DocActionButton(
                icon = Icons.Default.CameraAlt,
                label = stringResource(R.string.courier_verification_upload_camera_short),
                enabled = canUpload && !loading,
                enabledContainer = VerificationColors.primaryBlueLight,
                enabledContent = VerificationColors.primaryBlue,
                onClick = onCamera,
                modifier = Modifier.weight(1f),
            )
            // Clearing also needs hasDoc. For example, with canUpload true, loading false and a
            // null source, only gallery and camera are active.
            DocActionButton(
                icon = Icons.Default.Delete,
                label = stringResource(R.string.courier_verification_clear_short),
                enabled = canUpload && !loading && hasDoc,
                enabledContainer = VerificationColors.errorLight,
                enabledContent = VerificationColors.error,
                onClick = onRemove,
                modifier = Modifier.weight(1f),
            )
        }
        // The status text and colour follow only hasDoc, not loading, so during an upload the line
        // still reports the state from before it.
        val statusText = if (hasDoc) {
            stringResource(R.string.courier_verification_file_uploaded)
        } else {
            stringResource(R.string.courier_verification_file_not_uploaded)
        }
        val statusColor = if (hasDoc) VerificationColors.success else VerificationColors.textSecondary
        Text(
            statusText,
            color = statusColor,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Draws a tappable icon-over-label tile whose colours switch on enabled. Enabled tiles use the
 * caller's container and content colours, and disabled ones fall back to divider and textHint
 * whatever the caller passed.
 */
@Composable
private fun DocActionButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    enabledContainer: Color,
    enabledContent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.Companion,
) {
    val container = if (enabled) enabledContainer else VerificationColors.divider
    val content = if (enabled) enabledContent else VerificationColors.textHint
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(container)
            .border(1.dp, content.copy(alpha = if (enabled) 0.25f else 0.12f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Companion.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = content,
            modifier = Modifier.size(22.dp),
        )
        Spacer(Modifier.height(4.dp))
        // maxLines = 1 keeps the three tiles the same height, so a long translated label is cut
        // off rather than wrapped.
        Text(label, color = content, fontSize = 11.sp, textAlign = TextAlign.Companion.Center, maxLines = 1)
    }
}

/**
 * Fades a scrim with a spinner and an uploading message in and out as loading changes. fillMaxSize
 * makes it cover the whole preview box it is placed in.
 */
@Composable
private fun DocUploadOverlay(loading: Boolean) {
    // AnimatedVisibility keeps the content composed while fadeOut runs, so the scrim lingers
    // briefly after loading turns false.
    AnimatedVisibility(
        visible = loading,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(VerificationColors.overlayScrim),
            contentAlignment = Alignment.Companion.Center,
        ) {
            Column(horizontalAlignment = Alignment.Companion.CenterHorizontally) {
                CircularProgressIndicator(color = VerificationColors.primaryBlue, strokeWidth = 2.5.dp)
                Text(
                    stringResource(R.string.courier_verification_uploading),
                    color = VerificationColors.textPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}
