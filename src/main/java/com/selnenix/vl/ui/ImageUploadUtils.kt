package com.selnenix.vl.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

object ImageUploadUtils {
    private const val MAX_EDGE_PX = 1600
    private const val JPEG_QUALITY = 86

    /**
     * Reads the picked image, decodes it at most [MAX_EDGE_PX] on its longer edge, turns it upright
     * as its EXIF orientation says and returns it as JPEG bytes. Blocking: call it off the main
     * thread. Throws when the file can't be read or decoded.
     */
    fun compressForUpload(context: Context, uri: Uri): ByteArray {
        val source = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("Не удалось открыть файл")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // Halves the decode size until both edges fit, e.g. 4000x3000 is decoded at 1000x750.
        var sample = 1
        while (bounds.outWidth / sample > MAX_EDGE_PX || bounds.outHeight / sample > MAX_EDGE_PX) sample *= 2
        val bitmap = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Не удалось декодировать изображение")
        val upright = upright(bitmap, runCatching { ExifInterface(source.inputStream()) }.getOrNull())
        return ByteArrayOutputStream().also { upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
            .also { bitmap.recycle(); upright.recycle() }
    }

    /**
     * [bitmap] turned and mirrored as [exif]'s orientation says, or [bitmap] itself when it is upright
     * or there is no EXIF. A camera may store a portrait photo's turn in EXIF only: the decoded pixels
     * ignore it, and a JPEG written from them keeps no EXIF.
     */
    fun upright(bitmap: Bitmap, exif: ExifInterface?): Bitmap =
        if (exif == null || exif.rotationDegrees == 0 && !exif.isFlipped) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(exif.rotationDegrees.toFloat()); if (exif.isFlipped) postScale(-1f, 1f) }, true
        )
}
