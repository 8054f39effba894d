/*
 * Hosts the create-post screen. onCreate builds the Compose UI and passes the editor's callbacks
 * to the view model. Camera photos take this path: openCameraForPostPhoto, then a permission
 * request if needed, then launchCameraCapture, which stores a cache-file URI in pendingCameraUri
 * before opening the camera. The photo result reads that URI and clears it. The URI is saved and
 * restored across recreation, and a successful submit closes the screen with RESULT_OK.
 */
package com.selnenix.vl

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

class CommunityCreatePostComposeActivity : AppCompatActivity() {

    private val viewModel: CommunityCreatePostComposeViewModel by viewModels()
    /**
     * Holds the file the camera is writing to between launch and result. Null means no capture is
     * outstanding.
     */
    private var pendingCameraUri: Uri? = null

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        val uri = pendingCameraUri
        // Cleared before checking the outcome, so a cancelled or failed capture leaves no stale
        // URI for a later result.
        pendingCameraUri = null
        if (ok && uri != null) {
            viewModel.addImages(listOf(uri))
        }
    }

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // Reached only after the user grants access. A denial shows a toast and starts no
                // capture.
                launchCameraCapture()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.community_camera_permission_denied),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the URI that onSaveInstanceState stored. The activity can be recreated while
        // the camera is open, and without this the TakePicture result would find a null URI and
        // drop the photo.
        savedInstanceState?.getString("pendingCameraUri")?.let { pendingCameraUri = Uri.parse(it) }
        applyCommunitySystemBars(this)
        setContent {
            CommunityComposeSharedTheme {
                CommunityCreatePostScreen(
                    uiState = viewModel.uiState,
                    onClose = ::finish,
                    onTextChange = viewModel::setText,
                    onInsertMarkdown = viewModel::appendText,
                    onApplyQuickFormat = viewModel::formatText,
                    onAnonymousChange = viewModel::setAnonymous,
                    onOfficialChange = viewModel::setOfficial,
                    onOfficialTitleChange = viewModel::setOfficialTitle,
                    onOfficialCategoryChange = viewModel::setOfficialCategory,
                    onCommentsEnabledChange = viewModel::setCommentsEnabled,
                    onPinnedChange = viewModel::setPinned,
                    onSendPushChange = viewModel::setSendPush,
                    onExpiresAtChange = viewModel::setExpiresAt,
                    onPinnedUntilChange = viewModel::setPinnedUntil,
                    onRemovedImageAdd = viewModel::addImages,
                    onImageRemove = viewModel::removeImage,
                    onOpenCamera = ::openCameraForPostPhoto,
                    onSubmit = {
                        viewModel.submit {
                            // Runs only when submit invokes its callback. The result is set before
                            // finish so the caller receives RESULT_OK.
                            setResult(RESULT_OK)
                            Toast.makeText(
                                this,
                                getString(R.string.community_post_submit_success),
                                Toast.LENGTH_LONG
                            ).show()
                            finish()
                        }
                    }
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingCameraUri?.let { outState.putString("pendingCameraUri", it.toString()) }
    }

    private fun openCameraForPostPhoto() {
        // Posts allow at most 5 images. With 3 attached there are 2 slots left. With 5 attached
        // the value is 0, so only the limit toast appears.
        val leftSlots = 5 - viewModel.uiState.imageUris.size
        if (leftSlots <= 0) {
            Toast.makeText(
                this,
                getString(R.string.community_images_limit_reached, 5),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchCameraCapture()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchCameraCapture() {
        // The timestamp gives each capture its own file. mkdirs makes sure the parent directory
        // exists before the camera writes to it.
        val target = File(cacheDir, "community_compose_${System.currentTimeMillis()}.jpg").apply {
            parentFile?.mkdirs()
        }
        // The authority string must match a FileProvider configured for this app, or getUriForFile
        // cannot build the URI.
        val uri = FileProvider.getUriForFile(
            this,
            "com.selnenix.vl.fileprovider",
            target
        )
        // Stored before launching, so the result callback can find where the photo was written.
        pendingCameraUri = uri
        takePhotoLauncher.launch(uri)
    }
}
