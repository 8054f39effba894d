/*
 * Checks and shrinks user-picked images for upload. It offers a MIME-type check and a source-size
 * check. It then decodes the image downsampled, turned upright from its EXIF data, and scaled so
 * the longer side is at most MAX_SIDE_PX. Finally it encodes JPEG, lowering quality until the
 * bytes fit MAX_UPLOAD_SIZE_BYTES. buildFilename names each upload from a prefix, the current time
 * and an index.
 */
package com.selnenix.vl

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.selnenix.vl.ui.ImageUploadUtils
import java.io.ByteArrayOutputStream
import kotlin.math.max

object DirectoryImageUtils {
    const val MAX_SIDE_PX = 1600
    const val LOGO_CROP_PX = 512
    const val MAX_PHOTOS = 5
    const val MAX_SOURCE_SIZE_BYTES = 20971520L
    const val MAX_UPLOAD_SIZE_BYTES = 2097152L

    val SUPPORTED_MIME = setOf("image/jpeg", "image/png", "image/webp")

    fun isSupportedType(resolver: ContentResolver, uri: Uri): Boolean {
        // A URI whose type the resolver cannot report counts as unsupported.
        val mime = resolver.getType(uri)?.lowercase() ?: return false
        return mime in SUPPORTED_MIME
    }

    fun prepareForUpload(resolver: ContentResolver, uri: Uri): ByteArray? {
        val bitmap = decodeBitmap(resolver, uri) ?: return null
        try {
            // Lower the JPEG quality step by step until the result fits the upload limit
            var quality = 92
            var bytes = bitmap.compress(quality)
            // Qualities tried are 92, 84, 76, 68, 60, 52 and 44, so at most seven encodes before
            // giving up with null.
            while (bytes.size > MAX_UPLOAD_SIZE_BYTES && quality > 50) {
                quality -= 8
                bytes = bitmap.compress(quality)
            }
            if (bytes.size > MAX_UPLOAD_SIZE_BYTES) {
                return null
            }
            return bytes
        } finally {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    fun isSourceSizeAllowed(resolver: ContentResolver, uri: Uri): Boolean {
        val fd = resolver.openAssetFileDescriptor(uri, "r") ?: return false
        fd.use {
            val size = it.length
            // A negative length means the size is unknown, and such sources are let through.
            if (size < 0L) return true
            // A zero-byte source is rejected.
            return size in 1..MAX_SOURCE_SIZE_BYTES
        }
    }

    fun buildFilename(prefix: String, idx: Int): String {
        return "${prefix}_${System.currentTimeMillis()}_$idx.jpg"
    }

    private fun decodeBitmap(resolver: ContentResolver, uri: Uri): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass reads only the dimensions and allocates no pixels.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        val maxRaw = max(bounds.outWidth, bounds.outHeight)
        // Example: a 5000 px long side gives sample 1→2→4, since 5000/4 = 1250 ≤ 1600.
        while (maxRaw / sample > MAX_SIDE_PX) {
            sample *= 2
        }

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample.coerceAtLeast(1)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // Unreadable EXIF becomes null rather than failing the decode.
        val exif = runCatching { resolver.openInputStream(uri)?.use { ExifInterface(it) } }.getOrNull()
        // upright may return the same bitmap, so decoded is recycled only when a new one was made.
        val bitmap = ImageUploadUtils.upright(decoded, exif).also { if (it != decoded) decoded.recycle() }

        val m = max(bitmap.width, bitmap.height)
        if (m <= MAX_SIDE_PX) return bitmap
        // The decoder may not fully honour inSampleSize; e.g. 2000×1000 gives factor 0.8 and
        // 1600×800.
        val factor = MAX_SIDE_PX.toFloat() / m
        val w = (bitmap.width * factor).toInt().coerceAtLeast(1)
        val h = (bitmap.height * factor).toInt().coerceAtLeast(1)
        val resized = Bitmap.createScaledBitmap(bitmap, w, h, true)
        // createScaledBitmap can return the same instance, which must not be recycled.
        if (resized != bitmap) bitmap.recycle()
        return resized
    }

    private fun Bitmap.compress(quality: Int): ByteArray {
        val out = ByteArrayOutputStream()
        // Quality is clamped to 30..100 before encoding.
        compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(30, 100), out)
        return out.toByteArray()
    }
}
