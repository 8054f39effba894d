/*
 * Runs a full-screen camera that photographs one kind of document or photo and returns the saved
 * JPEG to the caller as a content URI string. onCreate normalises the requested type, picks
 * titles, hints and the starting lens, and sets up the Compose screen. The camera starts once both
 * the preview view exists and camera permission is granted. Binding failures go through a retry
 * path with a bounded count and a delay. After a capture, document-style types are cropped to the
 * on-screen frame on the capture executor, and the URI is posted back on the UI thread before the
 * activity finishes.
 */
package com.selnenix.vl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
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
import com.selnenix.vl.camera.components.DocumentCameraScreen
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/**
 * Shared mutable state lives in fields: the provider, the ImageCapture use case and the views are
 * filled in asynchronously. The methods check them for null rather than assuming an order.
 */
class CarpoolLicenseCameraActivity : AppCompatActivity() {
    /**
     * Single-thread executor that runs takePicture callbacks, including the crop; it is shut down
     * in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var previewView: PreviewView? = null
    private var overlayView: DocumentFrameOverlayView? = null
    /**
     * Latch so maybeStartCamera starts the camera only once, whether the permission callback or
     * onPreviewReady arrives last.
     */
    private var cameraStarted = false
    /**
     * Counts consecutive failed starts; reset to 0 on every successful bind and compared with
     * MAX_START_RETRIES.
     */
    private var startRetryCount = 0
    private var docType: String = DOC_TYPE_DRIVER_LICENSE
    private var currentLensFacing: Int = CameraSelector.LENS_FACING_BACK
    /**
     * Compose state read by DocumentCameraScreen, so assigning it from the bind and capture paths
     * recomposes the capture button.
     */
    private var captureEnabledState by mutableStateOf(false)
    /**
     * Dimmed to 0.82 while the camera failed to start and restored to 1 after a successful bind.
     */
    private var hintAlphaState by mutableStateOf(1f)

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                Log.d(CAMERA_FLOW_TAG, "camera permission granted in camera activity")
                maybeStartCamera()
            } else {
                Log.w(CAMERA_FLOW_TAG, "camera permission denied in camera activity")
                Toast.makeText(
                    this,
                    getString(R.string.carpool_license_camera_permission_denied),
                    Toast.LENGTH_SHORT,
                ).show()
                // Finishing without setResult leaves the caller with RESULT_CANCELED and no URI.
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Trimmed and lowercased before matching, so " Passport " selects the passport type; a
        // missing extra gives null.
        val rawDocType = intent?.getStringExtra(EXTRA_DOC_TYPE)?.trim()?.lowercase()
        // Known types are kept as given. Any of the four photo-control values passes through
        // unchanged. Null or unrecognised values fall back to the driver-licence type.
        docType =
            when (rawDocType) {
                DOC_TYPE_PASSPORT -> DOC_TYPE_PASSPORT
                DOC_TYPE_ZATO_PASS -> DOC_TYPE_ZATO_PASS
                DOC_TYPE_SELFIE_WITH_LICENSE -> DOC_TYPE_SELFIE_WITH_LICENSE
                DOC_TYPE_SELFIE_WITH_PASSPORT -> DOC_TYPE_SELFIE_WITH_PASSPORT
                DOC_TYPE_BICYCLE_PHOTO -> DOC_TYPE_BICYCLE_PHOTO
                DOC_TYPE_CAR_PHOTO -> DOC_TYPE_CAR_PHOTO
                in PHOTO_CONTROL_TYPES -> rawDocType!!
                else -> DOC_TYPE_DRIVER_LICENSE
            }
        cameraExecutor = Executors.newSingleThreadExecutor()
        val title =
            when (docType) {
                DOC_TYPE_PASSPORT -> getString(R.string.courier_passport_camera_title)
                DOC_TYPE_ZATO_PASS ->
                    getString(
                        if (rawDocType == DOC_TYPE_ZATO_PASS) {
                            R.string.courier_pass_camera_title
                        } else {
                            R.string.carpool_pass_camera_title
                        },
                    )
                DOC_TYPE_SELFIE_WITH_PASSPORT -> getString(R.string.courier_selfie_camera_title)
                DOC_TYPE_BICYCLE_PHOTO -> getString(R.string.courier_bicycle_camera_title)
                DOC_TYPE_CAR_PHOTO -> getString(R.string.courier_car_camera_title)
                DOC_TYPE_SELFIE_WITH_LICENSE -> getString(R.string.carpool_selfie_camera_title)
                DOC_TYPE_PHOTO_CONTROL_SELFIE -> getString(R.string.photo_control_camera_selfie_title)
                DOC_TYPE_PHOTO_CONTROL_BICYCLE -> getString(R.string.photo_control_camera_bicycle_title)
                DOC_TYPE_PHOTO_CONTROL_CAR -> getString(R.string.photo_control_camera_car_title)
                DOC_TYPE_PHOTO_CONTROL_BAG -> getString(R.string.photo_control_camera_bag_title)
                else -> getString(R.string.carpool_license_camera_title)
            }
        val hint =
            when (docType) {
                DOC_TYPE_PASSPORT -> getString(R.string.courier_passport_camera_hint)
                DOC_TYPE_ZATO_PASS ->
                    getString(
                        if (rawDocType == DOC_TYPE_ZATO_PASS) {
                            R.string.courier_pass_camera_hint
                        } else {
                            R.string.carpool_pass_camera_hint
                        },
                    )
                DOC_TYPE_SELFIE_WITH_PASSPORT -> getString(R.string.courier_selfie_camera_hint)
                DOC_TYPE_BICYCLE_PHOTO -> getString(R.string.courier_bicycle_camera_hint)
                DOC_TYPE_CAR_PHOTO -> getString(R.string.courier_car_camera_hint)
                DOC_TYPE_SELFIE_WITH_LICENSE -> getString(R.string.carpool_selfie_camera_hint)
                DOC_TYPE_PHOTO_CONTROL_SELFIE -> getString(R.string.photo_control_camera_selfie_hint)
                DOC_TYPE_PHOTO_CONTROL_BICYCLE -> getString(R.string.photo_control_camera_bicycle_hint)
                DOC_TYPE_PHOTO_CONTROL_CAR -> getString(R.string.photo_control_camera_car_hint)
                DOC_TYPE_PHOTO_CONTROL_BAG -> getString(R.string.photo_control_camera_bag_hint)
                else -> getString(R.string.carpool_license_camera_hint)
            }
        val capture =
            when (docType) {
                DOC_TYPE_PASSPORT -> getString(R.string.courier_passport_camera_capture)
                DOC_TYPE_ZATO_PASS ->
                    getString(
                        if (rawDocType == DOC_TYPE_ZATO_PASS) {
                            R.string.courier_pass_camera_capture
                        } else {
                            R.string.carpool_pass_camera_capture
                        },
                    )
                DOC_TYPE_SELFIE_WITH_PASSPORT -> getString(R.string.courier_selfie_camera_capture)
                DOC_TYPE_BICYCLE_PHOTO -> getString(R.string.courier_bicycle_camera_capture)
                DOC_TYPE_CAR_PHOTO -> getString(R.string.courier_car_camera_capture)
                DOC_TYPE_SELFIE_WITH_LICENSE -> getString(R.string.carpool_selfie_camera_capture)
                DOC_TYPE_PHOTO_CONTROL_SELFIE,
                DOC_TYPE_PHOTO_CONTROL_BICYCLE,
                DOC_TYPE_PHOTO_CONTROL_CAR,
                DOC_TYPE_PHOTO_CONTROL_BAG -> getString(R.string.photo_control_camera_capture)
                else -> getString(R.string.carpool_license_camera_capture)
            }
        // Only these three types open on the front lens. Together with isPhotoControl they decide
        // whether the switch button and the frame hint are shown.
        val isSelfieCapture =
            docType == DOC_TYPE_SELFIE_WITH_LICENSE ||
                docType == DOC_TYPE_SELFIE_WITH_PASSPORT ||
                docType == DOC_TYPE_PHOTO_CONTROL_SELFIE
        val isPhotoControl = docType in PHOTO_CONTROL_TYPES
        currentLensFacing =
            if (isSelfieCapture) {
                CameraSelector.LENS_FACING_FRONT
            } else {
                CameraSelector.LENS_FACING_BACK
            }

        // The lambdas capture title, hint and capture text once. Only hintAlphaState and
        // captureEnabledState change after creation.
        setContent {
            val switchHint = getString(R.string.carpool_selfie_camera_switch_short)
            DocumentCameraScreen(
                title = title,
                hint = hint,
                hintAlpha = hintAlphaState,
                switchHint = switchHint,
                captureEnabled = captureEnabledState,
                showSwitchButton = isSelfieCapture || isPhotoControl,
                showFrameHint = !isSelfieCapture && !isPhotoControl,
                onBackClick = { finish() },
                onCaptureClick = { onCaptureClicked() },
                onSwitchCameraClick = { toggleLensFacing() },
                createPreviewView = { context ->
                    PreviewView(context).apply {
                        scaleType = PreviewView.ScaleType.FILL_CENTER
                    }.also { previewView = it }
                },
                createOverlayView = { context ->
                    DocumentFrameOverlayView(context).also { view -> overlayView = view }
                },
                onPreviewReady = { maybeStartCamera() },
            )
        }

        // When permission is already granted, nothing starts here. The camera starts later, from
        // onPreviewReady through maybeStartCamera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun maybeStartCamera() {
        // Both conditions must hold, and the latch is set before starting, so a second caller sees
        // cameraStarted and returns.
        if (cameraStarted || previewView == null) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        cameraStarted = true
        startCamera()
    }

    private fun onCaptureClicked() {
        // A null imageCapture means no bind has succeeded yet, or the last failure cleared it. The
        // tap becomes a fresh start attempt and takes no photo.
        if (imageCapture == null) {
            Log.w(CAMERA_FLOW_TAG, "capture tapped before camera ready, retry start")
            Toast.makeText(this, getString(R.string.carpool_license_camera_start_error), Toast.LENGTH_SHORT).show()
            startCamera()
            return
        }
        capturePhoto()
    }

    private fun startCamera() {
        Log.d(CAMERA_FLOW_TAG, "startCamera docType=$docType lens=$currentLensFacing retry=$startRetryCount")
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so bindCameraUseCases and the Compose state
        // writes it makes happen on the UI thread.
        providerFuture.addListener(
            {
                // A failed future is caught here and treated like a missing provider, so both go
                // through the retry path.
                val providerResult = runCatching { providerFuture.get() }
                val provider = providerResult.getOrNull()
                if (provider == null) {
                    handleCameraStartFailure("camera provider is null")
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
        val targetPreviewView = previewView ?: return

        // A new Preview and ImageCapture are built on every call, including lens toggles and
        // retries, and connected to the stored PreviewView surface.
        val preview =
            Preview.Builder()
                .build()
                .also {
                    it.setSurfaceProvider(targetPreviewView.surfaceProvider)
                }

        imageCapture =
            ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setJpegQuality(92)
                .setTargetRotation(resolveTargetRotation())
                .build()

        val selector =
            CameraSelector.Builder()
                .requireLensFacing(currentLensFacing)
                .build()

        runCatching {
            // unbindAll first, so a toggle or retry replaces the use cases already bound to this
            // lifecycle instead of adding to them.
            provider.unbindAll()
            provider.bindToLifecycle(this, selector, preview, imageCapture)
            startRetryCount = 0
            captureEnabledState = true
            hintAlphaState = 1f
            Log.d(CAMERA_FLOW_TAG, "bindToLifecycle success lens=$currentLensFacing docType=$docType")
        }.onFailure { throwable ->
            val isSelfieCapture = docType == DOC_TYPE_SELFIE_WITH_LICENSE || docType == DOC_TYPE_SELFIE_WITH_PASSPORT || docType == DOC_TYPE_PHOTO_CONTROL_SELFIE
            // True only if the failed attempt used the front lens. A back-lens failure on a selfie
            // type goes straight to the generic failure path.
            val lackedFront = currentLensFacing == CameraSelector.LENS_FACING_FRONT
            // A selfie capture whose front camera can't be bound falls back to the back camera.
            if (isSelfieCapture && lackedFront) {
                // Stays on the back lens after fallback, so later retries and toggles start from
                // the back camera.
                currentLensFacing = CameraSelector.LENS_FACING_BACK
                runCatching {
                    provider.unbindAll()
                    provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                    startRetryCount = 0
                    captureEnabledState = true
                    hintAlphaState = 1f
                    Log.w(CAMERA_FLOW_TAG, "front camera bind failed, fallback to back success")
                }.onFailure { fallbackThrowable ->
                    handleCameraStartFailure("selfie fallback bind failed: ${fallbackThrowable.message}")
                    return
                }
            } else {
                handleCameraStartFailure("bind failed: ${throwable.message}")
                return
            }
        }
    }

    private fun handleCameraStartFailure(reason: String) {
        Log.e(CAMERA_FLOW_TAG, "camera start failure: $reason")
        // Clearing the use case makes onCaptureClicked restart the camera instead of capturing.
        imageCapture = null
        captureEnabledState = false
        hintAlphaState = 0.82f
        // With MAX_START_RETRIES = 2: the first failure raises the count to 1 and retries, the
        // second raises it to 2 and retries, and the third shows the toast. That makes three start
        // attempts in all unless a bind succeeds in between.
        if (startRetryCount < MAX_START_RETRIES) {
            startRetryCount += 1
            // Each retry is posted on the preview view 320 ms later; if the view is null, no retry
            // is scheduled.
            previewView?.postDelayed({ startCamera() }, 320L)
            return
        }
        Toast.makeText(this, getString(R.string.carpool_license_camera_start_error), Toast.LENGTH_SHORT).show()
    }

    private fun toggleLensFacing() {
        // Acts only for the two selfie-with-document types; for every other type this is a no-op.
        if (docType != DOC_TYPE_SELFIE_WITH_LICENSE && docType != DOC_TYPE_SELFIE_WITH_PASSPORT) return
        val pm = packageManager
        val hasFront = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
        val hasBack = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        // Both lenses must be reported by the package manager, otherwise the current lens is kept.
        if (!hasFront || !hasBack) return
        currentLensFacing =
            if (currentLensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
        // Rebinding rebuilds both use cases, so imageCapture is replaced by a new instance on the
        // new lens.
        bindCameraUseCases()
    }

    private fun capturePhoto() {
        val capture = imageCapture ?: return
        // Refreshed right before capture so the saved JPEG's orientation tag matches the current
        // display rotation, which readOrientationDegrees later reads.
        capture.targetRotation = resolveTargetRotation()

        // Disabled to block repeated taps while a capture is pending. onError enables it again,
        // and on success the activity finishes.
        captureEnabledState = false
        // Photos go under the app cache directory; the FileProvider authority below must be
        // configured to serve this folder.
        val outputDir = File(cacheDir, "carpool_verification").apply { mkdirs() }
        val filePrefix =
            when (docType) {
                DOC_TYPE_ZATO_PASS -> DOC_TYPE_ZATO_PASS
                DOC_TYPE_SELFIE_WITH_LICENSE -> DOC_TYPE_SELFIE_WITH_LICENSE
                DOC_TYPE_SELFIE_WITH_PASSPORT -> DOC_TYPE_SELFIE_WITH_PASSPORT
                DOC_TYPE_BICYCLE_PHOTO -> DOC_TYPE_BICYCLE_PHOTO
                DOC_TYPE_CAR_PHOTO -> DOC_TYPE_CAR_PHOTO
                in PHOTO_CONTROL_TYPES -> docType
                else -> DOC_TYPE_DRIVER_LICENSE
            }
        // Prefix plus the current time in milliseconds, for example "car_photo_1700000000000.jpg".
        // Types not listed in the when use the driver-licence prefix.
        val outputFile = File(outputDir, "${filePrefix}_${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile).build()

        capture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // This check covers the two selfie-with types and all four photo-control
                    // types. Cropping therefore applies only to the driver licence, passport, zato
                    // pass, bicycle and car photo types.
                    val isSelfieCapture =
                        docType == DOC_TYPE_SELFIE_WITH_LICENSE ||
                            docType == DOC_TYPE_SELFIE_WITH_PASSPORT ||
                            docType in PHOTO_CONTROL_TYPES
                    if (!isSelfieCapture) {
                        // Runs on cameraExecutor and rewrites outputFile in place before the URI
                        // is handed out.
                        cropCapturedPhotoToFrame(outputFile)
                    }
                    // The saved callback arrives on cameraExecutor, so the result and finish are
                    // moved to the UI thread.
                    runOnUiThread {
                        val uri =
                            FileProvider.getUriForFile(
                                this@CarpoolLicenseCameraActivity,
                                "com.selnenix.vl.fileprovider",
                                outputFile,
                            )
                        setResult(
                            RESULT_OK,
                            Intent().putExtra(EXTRA_CAPTURED_URI, uri.toString()),
                        )
                        finish()
                    }
                }

                // The activity stays open so the user can retry with the same bound camera.
                override fun onError(exception: ImageCaptureException) {
                    runOnUiThread {
                        captureEnabledState = true
                        Toast.makeText(
                            this@CarpoolLicenseCameraActivity,
                            getString(R.string.carpool_license_camera_capture_error),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
        )
    }

    /**
     * Cuts the saved photo down to the region inside the overlay frame and overwrites the file. On
     * any missing view, empty frame, decode failure or exception, the file is left as saved.
     */
    private fun cropCapturedPhotoToFrame(outputFile: File) {
        val sourcePreview = previewView ?: return
        val sourceOverlay = overlayView ?: return
        val frameRect = sourceOverlay.frameRectInView
        if (frameRect.width() <= 0f || frameRect.height() <= 0f) return
        if (sourcePreview.width <= 0 || sourcePreview.height <= 0) return

        val capturedBitmap = BitmapFactory.decodeFile(outputFile.absolutePath) ?: return
        // The JPEG pixels are decoded unrotated, so the EXIF rotation is applied first; the crop
        // then happens in the same upright space the user saw.
        val orientationDegrees = readOrientationDegrees(outputFile)
        // The captured bitmap is either recycled inside rotateBitmapIfNeeded or returned as
        // orientedBitmap, so only orientedBitmap needs recycling below.
        val orientedBitmap = rotateBitmapIfNeeded(capturedBitmap, orientationDegrees)
        var croppedBitmap: Bitmap? = null

        runCatching {
            val cropRect =
                mapFrameToImageCrop(
                    frameRect = frameRect,
                    viewWidth = sourcePreview.width.toFloat(),
                    viewHeight = sourcePreview.height.toFloat(),
                    imageWidth = orientedBitmap.width.toFloat(),
                    imageHeight = orientedBitmap.height.toFloat(),
                )
            // The origin is clamped into the bitmap, and the width and height are then limited to
            // what remains past it. With width 3000 and a left of 2999, the width is at most 1, so
            // createBitmap never reads out of bounds.
            val safeLeft = cropRect.left.toInt().coerceIn(0, (orientedBitmap.width - 1).coerceAtLeast(0))
            val safeTop = cropRect.top.toInt().coerceIn(0, (orientedBitmap.height - 1).coerceAtLeast(0))
            val safeWidth = cropRect.width().toInt().coerceIn(1, orientedBitmap.width - safeLeft)
            val safeHeight = cropRect.height().toInt().coerceIn(1, orientedBitmap.height - safeTop)
            croppedBitmap =
                Bitmap.createBitmap(
                    orientedBitmap,
                    safeLeft,
                    safeTop,
                    safeWidth,
                    safeHeight,
                )
            // Opened with append false, so the cropped JPEG replaces the original bytes. The
            // cropped output carries no EXIF orientation tag, which matches the already-rotated
            // pixels.
            FileOutputStream(outputFile, false).use { stream ->
                croppedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 92, stream)
                stream.flush()
            }
        }

        // createBitmap may return the source instance when the crop covers the whole bitmap. The
        // identity check avoids recycling that shared bitmap here before orientedBitmap is
        // recycled.
        croppedBitmap?.let { cropped ->
            if (cropped !== orientedBitmap && !cropped.isRecycled) {
                cropped.recycle()
            }
        }

        if (!orientedBitmap.isRecycled) {
            orientedBitmap.recycle()
        }
    }

    private fun resolveTargetRotation(): Int {
        // Before the view is attached its display is null, and the rotation falls back to
        // ROTATION_0.
        val currentDisplay = previewView?.display
        return currentDisplay?.rotation ?: Surface.ROTATION_0
    }

    private fun readOrientationDegrees(file: File): Int {
        return runCatching {
            val exif = ExifInterface(file.absolutePath)
            // Only the three pure rotations are mapped. Flipped, transposed, missing or unreadable
            // orientations all give 0, so no rotation is applied.
            when (
                exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            ) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
    }

    private fun rotateBitmapIfNeeded(
        source: Bitmap,
        degrees: Int,
    ): Bitmap {
        // Zero degrees returns the same instance and does not recycle it.
        if (degrees == 0) return source
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        val rotated =
            runCatching {
                Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            }.getOrElse { source }
        if (rotated != source) {
            source.recycle()
        }
        return rotated
    }

    /**
     * Inverts the FILL_CENTER preview mapping: the image is scaled uniformly to cover the view,
     * centred, and cropped on the overflowing axis. Each edge of the view-space frame is then
     * mapped back to image pixels.
     */
    private fun mapFrameToImageCrop(
        frameRect: RectF,
        viewWidth: Float,
        viewHeight: Float,
        imageWidth: Float,
        imageHeight: Float,
    ): RectF {
        // Degenerate sizes return the whole image rectangle, so no crop is attempted.
        if (viewWidth <= 0f || viewHeight <= 0f || imageWidth <= 0f || imageHeight <= 0f) {
            return RectF(0f, 0f, imageWidth, imageHeight)
        }
        // Take a view of 1080x1920 and an image of 3000x4000. The scale is max(0.36, 0.48) = 0.48,
        // so the displayed image is 1440x1920 and offsetX is (1080 - 1440) / 2 = -180.
        val scale = max(viewWidth / imageWidth, viewHeight / imageHeight)
        val displayWidth = imageWidth * scale
        val displayHeight = imageHeight * scale
        val offsetX = (viewWidth - displayWidth) / 2f
        val offsetY = (viewHeight - displayHeight) / 2f

        // Continuing the example, a frame left edge of 90 maps to (90 + 180) / 0.48 = 562.5 image
        // pixels. A right edge of 990 maps to 2437.5, and each edge is clamped to the image
        // bounds.
        val left = ((frameRect.left - offsetX) / scale).coerceIn(0f, imageWidth)
        val top = ((frameRect.top - offsetY) / scale).coerceIn(0f, imageHeight)
        val right = ((frameRect.right - offsetX) / scale).coerceIn(0f, imageWidth)
        val bottom = ((frameRect.bottom - offsetY) / scale).coerceIn(0f, imageHeight)
        // A frame lying entirely outside the image collapses after clamping, and the full image is
        // returned instead.
        if (right <= left || bottom <= top) {
            return RectF(0f, 0f, imageWidth, imageHeight)
        }
        return RectF(left, top, right, bottom)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor stops taking new work; callbacks already queued still run.
        cameraExecutor.shutdown()
    }

    companion object {
        private const val CAMERA_FLOW_TAG = "CarpoolCameraFlow"
        /**
         * Number of delayed restarts allowed after the first failed start; see
         * handleCameraStartFailure.
         */
        private const val MAX_START_RETRIES = 2
        /**
         * Intent contract: the caller sends one of the DOC_TYPE values under EXTRA_DOC_TYPE and
         * receives the FileProvider URI string under EXTRA_CAPTURED_URI.
         */
        const val EXTRA_DOC_TYPE = "doc_type"
        const val EXTRA_CAPTURED_URI = "captured_uri"
        const val DOC_TYPE_DRIVER_LICENSE = "driver_license"
        const val DOC_TYPE_PASSPORT = "passport"
        const val DOC_TYPE_ZATO_PASS = "zato_pass"
        const val DOC_TYPE_BICYCLE_PHOTO = "bicycle_photo"
        const val DOC_TYPE_CAR_PHOTO = "car_photo"
        const val DOC_TYPE_SELFIE_WITH_LICENSE = "selfie_with_license"
        const val DOC_TYPE_SELFIE_WITH_PASSPORT = "selfie_with_passport"
        const val DOC_TYPE_PHOTO_CONTROL_SELFIE = "photo_control_selfie"
        const val DOC_TYPE_PHOTO_CONTROL_BICYCLE = "photo_control_bicycle"
        const val DOC_TYPE_PHOTO_CONTROL_CAR = "photo_control_car"
        const val DOC_TYPE_PHOTO_CONTROL_BAG = "photo_control_bag"
        /**
         * These types pass through onCreate unchanged, share one capture label, show the switch
         * button but not the frame hint, and are never cropped.
         */
        private val PHOTO_CONTROL_TYPES =
            setOf(
                DOC_TYPE_PHOTO_CONTROL_SELFIE,
                DOC_TYPE_PHOTO_CONTROL_BICYCLE,
                DOC_TYPE_PHOTO_CONTROL_CAR,
                DOC_TYPE_PHOTO_CONTROL_BAG,
            )
    }
}
