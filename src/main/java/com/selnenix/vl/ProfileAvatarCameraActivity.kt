/*
 * Runs a camera screen that takes one avatar photo, crops it to the on-screen frame and returns it
 * to the caller as a content URI. The Compose screen hands back the PreviewView and overlay
 * through factory lambdas; once a preview view exists and camera permission is held, the camera
 * provider is fetched and preview plus capture use cases are bound, front lens first and back lens
 * as fallback. A capture writes a JPEG into the cache directory on a single-thread executor, and
 * cropAndCompressAvatar rewrites that same file in place. The main thread then wraps the file in a
 * FileProvider URI and finishes with RESULT_OK. captureEnabled is Compose state, so the capture
 * button turns off during a capture and back on after an error.
 */
package com.selnenix.vl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Surface
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.selnenix.vl.camera.components.AvatarCameraScreen
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

class ProfileAvatarCameraActivity : AppCompatActivity() {
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var previewView: PreviewView? = null
    private var overlayView: AvatarCircleOverlayView? = null
    /**
     * Set once by maybeStartCamera so the camera starts only one time, even though both the
     * permission result and onViewReady call it.
     */
    private var cameraStarted: Boolean = false
    /**
     * Compose snapshot state: assigning it recomposes AvatarCameraScreen with the new enabled
     * flag.
     */
    private var captureEnabled by mutableStateOf(true)

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        if (isGranted) {
            // The grant can arrive before the preview view exists; maybeStartCamera then returns
            // early and the later onViewReady call starts the camera.
            maybeStartCamera()
        } else {
            Toast.makeText(this, getString(R.string.profile_avatar_camera_permission_denied), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        cameraExecutor = Executors.newSingleThreadExecutor()

        setContent {
            AvatarCameraScreen(
                title = getString(R.string.profile_avatar_camera_title),
                hint = getString(R.string.profile_avatar_camera_hint),
                captureEnabled = captureEnabled,
                onClose = { finish() },
                onCapture = { capturePhoto() },
                createPreviewView = { context ->
                    PreviewView(context).also { previewView = it }
                },
                createOverlay = { context ->
                    AvatarCircleOverlayView(context).also { overlayView = it }
                },
                onViewReady = { maybeStartCamera() },
            )
        }

        // When permission is already held nothing is launched here and the camera is started from
        // onViewReady instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun maybeStartCamera() {
        // Both a created preview view and the permission are needed; whichever arrives last
        // triggers the start.
        if (cameraStarted || previewView == null) return
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) return
        // Set before the asynchronous start so a second call made while the provider future is
        // pending does not start another one.
        cameraStarted = true
        startCamera()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so the Toast, finish and use-case binding below
        // all happen on the UI thread.
        cameraProviderFuture.addListener(
            {
                // get() throws if provider initialisation failed; runCatching turns that into null
                // and the screen closes with an error message.
                val provider = runCatching { cameraProviderFuture.get() }.getOrNull()
                if (provider == null) {
                    Toast.makeText(this, getString(R.string.profile_avatar_camera_start_error), Toast.LENGTH_SHORT).show()
                    finish()
                    return@addListener
                }
                cameraProvider = provider
                bindCameraUseCases()
            },
            ContextCompat.getMainExecutor(this),
        )
    }

    private fun bindCameraUseCases() {
        val provider = cameraProvider ?: return
        val preview = previewView ?: return

        val previewUseCase = Preview.Builder().build().also {
            it.setSurfaceProvider(preview.surfaceProvider)
        }

        // Display rotation can be null before the view is attached, in which case ROTATION_0 is
        // used; capturePhoto refreshes it before each shot.
        val captureUseCase = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setJpegQuality(96)
            .setTargetRotation(preview.display?.rotation ?: Surface.ROTATION_0)
            .build()
        imageCapture = captureUseCase

        val selector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
            .build()
        // unbindAll clears any earlier bindings so the front-camera attempt starts from a clean
        // provider; a throw from either call counts as failure.
        val bound = runCatching {
            provider.unbindAll()
            provider.bindToLifecycle(
                this,
                selector,
                previewUseCase,
                captureUseCase,
            )
        }.isSuccess
        if (!bound) {
            // Fall back to the back camera when the front one cannot be bound.
            val fallbackBound = runCatching {
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    previewUseCase,
                    captureUseCase,
                )
            }.isSuccess
            if (!fallbackBound) {
                Toast.makeText(this, getString(R.string.profile_avatar_camera_start_error), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Returns without a shot when the camera has not been bound yet.
     */
    private fun capturePhoto() {
        val capture = imageCapture ?: return
        val preview = previewView ?: return
        // Rotation is read again at capture time so a device turned since binding is reflected in
        // the saved image's orientation.
        capture.targetRotation = preview.display?.rotation ?: Surface.ROTATION_0
        // Blocks a second tap until this capture either finishes the activity or fails.
        captureEnabled = false

        val outputDir = File(cacheDir, "profile_avatar").apply { mkdirs() }
        // A millisecond timestamp gives each capture its own file in the shared profile_avatar
        // cache folder.
        val outFile = File(outputDir, "avatar_${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outFile).build()

        // Callbacks run on cameraExecutor, so the bitmap work stays off the main thread and every
        // UI change is posted with runOnUiThread.
        capture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // If cropping returns early or fails, the file still holds the full uncropped
                    // JPEG and that is what gets returned.
                    cropAndCompressAvatar(outFile)
                    runOnUiThread {
                        val uri = buildContentUri(outFile)
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_CAPTURED_URI, uri.toString()))
                        finish()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread {
                        captureEnabled = true
                        Toast.makeText(
                            this@ProfileAvatarCameraActivity,
                            getString(R.string.profile_avatar_camera_capture_error),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
        )
    }

    /**
     * getUriForFile throws when the authority or the file's directory is not declared for the
     * provider in the app configuration.
     */
    private fun buildContentUri(file: File): Uri {
        return FileProvider.getUriForFile(
            this,
            "com.selnenix.vl.fileprovider",
            file,
        )
    }

    private fun cropAndCompressAvatar(outputFile: File) {
        val preview = previewView ?: return
        val overlay = overlayView ?: return
        // The frame rectangle is in the preview view's pixel coordinates, which
        // mapFrameToImageCrop converts to image pixels.
        val frameRect = overlay.getFrameBoundsInView()
        // With no layout yet there is nothing to map against, so the captured file is left as it
        // is.
        if (frameRect.width() <= 0f || frameRect.height() <= 0f || preview.width <= 0 || preview.height <= 0) return

        val sourceBitmap = BitmapFactory.decodeFile(outputFile.absolutePath) ?: return
        // BitmapFactory ignores EXIF orientation, so the pixels are rotated to match what the
        // preview showed before the crop is mapped.
        val orientedBitmap = rotateBitmapIfNeeded(sourceBitmap, readOrientationDegrees(outputFile))

        // Any exception in the crop or write is swallowed; orientedBitmap is still recycled
        // afterwards.
        runCatching {
            val imageCropRect = mapFrameToImageCrop(
                frameRect = frameRect,
                viewWidth = preview.width.toFloat(),
                viewHeight = preview.height.toFloat(),
                imageWidth = orientedBitmap.width.toFloat(),
                imageHeight = orientedBitmap.height.toFloat(),
            )
            // Clamps keep the region inside the bitmap, e.g. left 1100 on a 1080-wide image
            // becomes 1079 and width is forced to 1.
            val left = imageCropRect.left.toInt().coerceIn(0, (orientedBitmap.width - 1).coerceAtLeast(0))
            val top = imageCropRect.top.toInt().coerceIn(0, (orientedBitmap.height - 1).coerceAtLeast(0))
            val width = imageCropRect.width().toInt().coerceIn(1, orientedBitmap.width - left)
            val height = imageCropRect.height().toInt().coerceIn(1, orientedBitmap.height - top)

            val cropped = Bitmap.createBitmap(orientedBitmap, left, top, width, height)
            // Caps the longer side, e.g. a 2000x2000 crop is scaled by 0.8 to 1600x1600.
            val resized = scaleDownIfNeeded(cropped, maxSide = 1600)
            try {
                outputFile.outputStream().use { out ->
                    resized.compress(Bitmap.CompressFormat.JPEG, 92, out)
                    out.flush()
                }
            } finally {
                if (!resized.isRecycled) resized.recycle()
                // The identity check avoids recycling twice when scaleDownIfNeeded returned its
                // input unchanged.
                if (!cropped.isRecycled && cropped !== resized) cropped.recycle()
            }
        }

        // createBitmap can hand back the source itself for a full-size crop, so the isRecycled
        // check covers it already being freed above.
        if (!orientedBitmap.isRecycled) orientedBitmap.recycle()
    }

    private fun scaleDownIfNeeded(bitmap: Bitmap, maxSide: Int): Bitmap {
        val sourceMax = maxOf(bitmap.width, bitmap.height)
        if (sourceMax <= maxSide) return bitmap
        // Example: 3000x4000 with maxSide 1600 gives scale 0.4 and a 1200x1600 result, keeping the
        // aspect ratio.
        val scale = maxSide.toFloat() / sourceMax.toFloat()
        val targetW = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val targetH = (bitmap.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
    }

    private fun readOrientationDegrees(file: File): Int {
        return runCatching {
            val exif = ExifInterface(file.absolutePath)
            // Mirrored and transposed orientation values fall to 0, so only pure rotations are
            // applied; unreadable EXIF also gives 0.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
    }

    private fun rotateBitmapIfNeeded(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // runCatching also catches errors such as running out of memory, in which case the
        // unrotated bitmap is used.
        return runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.getOrElse {
            bitmap
        }.also {
            // The input is recycled only when a new bitmap replaced it, so callers must use the
            // returned bitmap and not the argument.
            if (it !== bitmap) bitmap.recycle()
        }
    }

    private fun mapFrameToImageCrop(
        frameRect: RectF,
        viewWidth: Float,
        viewHeight: Float,
        imageWidth: Float,
        imageHeight: Float,
    ): RectF {
        if (viewWidth <= 0f || viewHeight <= 0f || imageWidth <= 0f || imageHeight <= 0f) {
            return RectF(0f, 0f, imageWidth, imageHeight)
        }

        // PreviewView default is FILL_CENTER: image is scaled to cover the whole view.
        val scale = max(viewWidth / imageWidth, viewHeight / imageHeight)
        val dx = (viewWidth - imageWidth * scale) / 2f
        val dy = (viewHeight - imageHeight * scale) / 2f

        val left = ((frameRect.left - dx) / scale).coerceIn(0f, imageWidth)
        val top = ((frameRect.top - dy) / scale).coerceIn(0f, imageHeight)
        val right = ((frameRect.right - dx) / scale).coerceIn(0f, imageWidth)
        val bottom = ((frameRect.bottom - dy) / scale).coerceIn(0f, imageHeight)
        // A frame lying wholly outside the image collapses after clamping, so the whole image is
        // returned instead.
        if (right <= left || bottom <= top) {
            return RectF(0f, 0f, imageWidth, imageHeight)
        }
        return RectF(left, top, right, bottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown refuses new tasks but lets a capture callback already queued on the executor
        // run to completion.
        cameraExecutor.shutdown()
    }

    companion object {
        /**
         * Result extra holding the saved avatar's content URI as a string.
         */
        const val EXTRA_CAPTURED_URI = "captured_uri"
    }
}
