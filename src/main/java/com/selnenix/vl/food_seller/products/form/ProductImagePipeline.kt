package com.selnenix.vl.food_seller.products.form

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.selnenix.vl.ui.ImageUploadUtils
import java.io.ByteArrayOutputStream

/**
 * Checks a picked product photo and turns it into JPEG bytes for upload: the longer side is scaled
 * down to [MAX_SIDE] px, and the photo is turned upright as its EXIF orientation says.
 */
object ProductImagePipeline {
    private const val MAX_SOURCE_BYTES = 20L * 1024 * 1024
    private const val MAX_SIDE = 1600
    private val supportedTypes = setOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")

    fun isSupportedType(resolver: ContentResolver, uri: Uri): Boolean =
        resolver.getType(uri)?.lowercase() in supportedTypes

    /** An unknown size (-1) is allowed; decoding checks the rest. */
    fun isSourceSizeAllowed(resolver: ContentResolver, uri: Uri): Boolean {
        val size = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
        return size <= MAX_SOURCE_BYTES
    }

    /** Null when the image can't be read or decoded. */
    fun prepareForUpload(resolver: ContentResolver, uri: Uri): ByteArray? {
        val source = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // Halves the decode size while the longer side stays at least MAX_SIDE, so a 48 MP photo is
        // not held at full size: 8000x6000 is decoded at 2000x1500, then scaled to 1600x1200.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else {
            bitmap
        }
        val upright = ImageUploadUtils.upright(scaled, runCatching { ExifInterface(source.inputStream()) }.getOrNull())
        return ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    fun filename(): String = "product_${System.currentTimeMillis()}.jpg"
}
