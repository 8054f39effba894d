/*
 * The device's camera, for AppHost(system = true): a plain phone's back and front camera (camera2,
 * the simplest hardware level, 640x480, fixed focus, no flash) that CameraX finds, opens and captures
 * with as on a phone. Robolectric's camera manager lists and opens them; the capture session here
 * (CameraSession) answers each request with its capture result, 30 frames a second while one repeats,
 * and a still capture also with a plain generated picture (as the pickers', Device.kt) as the JPEG the
 * request asks for, handed to the app's image reader (CameraImageReader: the reader's surface takes the
 * camera's pictures), so CameraX saves it through the app's own callback. A preview's TextureView gets
 * its surface as a phone's screen gives it (CameraSurface keeps that surface valid); it shows nothing
 * here. Launch's @Config names the three shadows.
 */
package com.selnenix.vl.launch

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

internal object DeviceCamera {
    private val size = Size(640, 480)

    /** The camera HAL's formats of a JPEG stream (ImageFormat.JPEG to the app) and a preview's. */
    private const val HAL_BLOB = 0x21
    private const val HAL_PRIVATE = 0x22

    private var frames = 0L
    private var sequences = 0
    private var streaming: Runnable? = null
    /** The sensor's clock: the host's, so that a step waits while frames come (as for an animation). */
    private val sensor by lazy { Handler(Looper.getMainLooper()) }
    private val previews = WeakHashMap<TextureView, Unit>()

    /** The phone's cameras: "0" looks back, "1" to the front. */
    fun install(app: Application) {
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK))
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
        listOf(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FRONT)
            .forEach { shadowOf(app.packageManager).setSystemFeature(it, true) }
    }

    private fun characteristics(facing: Int): CameraCharacteristics = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(it)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        // Fixed focus, automatic exposure, no flash.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_OFF))
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AE_MODE_ON))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, size.width, size.height))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
            // The preview takes no more than the screen's size: a small one fits any screen.
            for (format in listOf(HAL_PRIVATE, HAL_BLOB, ImageFormat.YUV_420_888)) listOf(size, Size(320, 240)).forEach { addOutputSize(format, it) }
        }.build())
    }

    /**
     * The camera runs [requests] on its sensor's clock, 30 frames a second: each is started and
     * completed on [executor], as camera2 reports them, and a still capture's picture reaches the image
     * readers it targets. A repeating burst runs frame after frame until another replaces it or [stop];
     * returns the sequence's id.
     */
    fun capture(session: CameraCaptureSessionImpl, requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback, repeating: Boolean): Int {
        val sequence = synchronized(this) { ++sequences }
        val burst = object : Runnable {
            override fun run() {
                if (repeating && streaming !== this) return
                executor.execute {
                    val last = requests.map { frame(session, it, callback) }.last()
                    if (!repeating) callback.onCaptureSequenceCompleted(session, sequence, last)
                }
                if (repeating) sensor.postDelayed(this, 33)
            }
        }
        if (repeating) synchronized(this) { streaming = burst }
        sensor.post(burst)
        return sequence
    }

    fun stop() = synchronized(this) { streaming = null }

    private fun frame(session: CameraCaptureSessionImpl, request: CaptureRequest, callback: CaptureCallback): Long {
        val frame = synchronized(this) { ++frames }
        val time = frame * 33_333_333L
        callback.onCaptureStarted(session, request, time, frame)
        request.targets.filterIsInstance<CameraImageReader.ReaderSurface>().forEach { it.reader.take(time, request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95) }
        // Exposure and white balance settle at once; the lens has a fixed focus.
        val result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, time)
            .set(CaptureResult.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_OFF).set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_INACTIVE)
            .set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON).set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            .set(CaptureResult.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE_AUTO).set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            .build()
        ReflectionHelpers.setField(CaptureResult::class.java, result, "mRequest", request)
        callback.onCaptureCompleted(session, request, result)
        return frame
    }

    /**
     * The screen gives each camera preview (a TextureView that waits for its surface) a surface, as a
     * phone's display does when it draws the view; true if it gave one.
     */
    fun showPreviews(windows: List<View>): Boolean {
        val waiting = windows.flatMap { viewsOf(it, TextureView::class.java) }.filter { it.surfaceTextureListener != null && it.width > 0 && it !in previews }
        waiting.forEach { previews[it] = Unit; it.surfaceTextureListener!!.onSurfaceTextureAvailable(ScreenTexture(), it.width, it.height) }
        return waiting.isNotEmpty()
    }
}

/** The texture the screen gives a preview (a surface made from it takes its name). */
internal class ScreenTexture : SurfaceTexture(false) {
    override fun toString() = NAME

    companion object {
        const val NAME = "screen texture"
    }
}

/**
 * Surfaces as Robolectric's native graphics make them, but one made from the screen's texture is
 * valid, as on a phone (Robolectric gives a texture's surface no native object).
 */
@Implements(value = Surface::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class CameraSurface : ShadowNativeSurface() {
    @ForType(Surface::class)
    interface Real {
        @Direct fun isValid(): Boolean
    }

    @field:RealObject private lateinit var surface: Surface

    @Implementation
    protected fun isValid(): Boolean = ReflectionHelpers.getField<String?>(surface, "mName") == ScreenTexture.NAME || reflector(Real::class.java, surface).isValid()
}

/** The camera's capture session: it runs what CameraX asks (Robolectric's own answers only a repeating request, with nothing). */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraSession : ShadowCameraCaptureSessionImpl() {
    @field:RealObject private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    protected fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback) = DeviceCamera.capture(session, requests, executor, callback, false)

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback) = DeviceCamera.capture(session, listOf(request), executor, callback, false)

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback) = DeviceCamera.capture(session, listOf(request), executor, callback, true)

    @Implementation
    protected fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback) = DeviceCamera.capture(session, requests, executor, callback, true)

    @Implementation
    protected fun stopRepeating() = DeviceCamera.stop()

    @Implementation
    protected fun abortCaptures() = Unit

    @Implementation
    override fun close() {
        DeviceCamera.stop()
        super.close()
    }
}

/** An image reader whose surface takes the camera's pictures: the reader hands them out as JPEG images. */
@Implements(ImageReader::class)
class CameraImageReader {
    class ReaderSurface(val reader: CameraImageReader) : Surface() {
        override fun isValid() = true
    }

    @field:RealObject private lateinit var reader: ImageReader
    private val pictures = ArrayDeque<Image>()

    @Implementation
    protected fun nativeGetSurface(): Surface = ReaderSurface(this)

    @Implementation
    protected fun acquireNextImage(): Image? = synchronized(pictures) { pictures.removeFirstOrNull() }

    @Implementation
    protected fun acquireLatestImage(): Image? = synchronized(pictures) { pictures.lastOrNull().also { pictures.clear() } }

    /** The camera's picture taken at [time] (its sensor timestamp) comes in; the app's listener hears of it. */
    fun take(time: Long, quality: Int) {
        val jpeg = ByteArrayOutputStream().also { Pictures.bitmap(reader.width, reader.height).compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
        synchronized(pictures) { pictures.addLast(Picture(reader.width, reader.height, time, ByteBuffer.wrap(jpeg))) }
        ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative", ClassParameter.from(Any::class.java, WeakReference(reader)))
    }

    private class Picture(private val w: Int, private val h: Int, private val time: Long, private val jpeg: ByteBuffer) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = jpeg
        }

        init { mIsImageValid = true }

        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = time
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() { mIsImageValid = false }
    }
}
