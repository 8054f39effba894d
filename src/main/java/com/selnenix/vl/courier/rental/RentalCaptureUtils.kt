package com.selnenix.vl.courier.rental

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.selnenix.vl.courier.location.CourierLocationEngine
import java.io.File

/**
 * Low-level capture helpers: a FileProvider target the system camera writes into, reading those
 * bytes back, and the courier's last known GPS.
 */
object RentalCaptureUtils {

  const val MIN_PHOTOS = 4
  const val MAX_PHOTOS = 8

  /**
   * Allocates a FileProvider [Uri] the system camera writes the JPEG into. The [File] is returned
   * alongside it.
   */
  fun createCaptureTarget(context: Context): Pair<Uri, File> {
    // mkdirs() makes sure the directory exists before the camera writes into it. Its false result
    // when the directory already exists is ignored.
    val dir = File(context.cacheDir, "bike-rental").apply { mkdirs() }
    val file = File(dir, "capture_${System.currentTimeMillis()}.jpg")
    // The authority must match the FileProvider declared for this package, or getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    return uri to file
  }

  /** Reads [uri]'s bytes from the ContentResolver, or `null` on failure. */
  fun readBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
      .getOrNull()

  fun hasLocationPermission(context: Context): Boolean {
    val fine =
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse =
      ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    // Either grant is enough, so a coarse-only grant still lets the location lookup run.
    return fine || coarse
  }

  /** Returns the courier's current GPS as a [Pair] of latitude/longitude, or `null`. */
  fun lastKnownLatLng(context: Context): Pair<Double, Double>? {
    // Without a grant, return null before asking the location engine.
    if (!hasLocationPermission(context)) return null
    val fix = CourierLocationEngine.get(context).reliableFix()
    return fix?.let { it.lat to it.lng }
  }
}
