/*
 * Formats ISO timestamps from news data as "dd.MM.yyyy HH:mm" in a chosen time zone. It also reads
 * the installed package's version code and version name. When the package lookup fails, both
 * readers log the error under the "Updater" tag and return fixed fallbacks.
 */
package com.selnenix.vl

import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

class MainActivity : AppCompatActivity() {
    companion object {
        // Tries offset, zoned and local ISO forms in turn; unparseable input is returned unchanged.
        @JvmStatic
        fun formatNewsDate(raw: String?, timezoneRaw: String? = null): String {
            if (raw.isNullOrBlank()) return ""
            // ZoneId.of throws on an unknown zone id, so a null, blank or invalid timezoneRaw
            // falls back to Europe/Moscow.
            val zone = runCatching {
                val tzName = timezoneRaw?.trim().orEmpty()
                ZoneId.of(if (tzName.isBlank()) "Europe/Moscow" else tzName)
            }.getOrElse { ZoneId.of("Europe/Moscow") }

            // Offset and zoned inputs are shifted to the target zone, while a local input keeps
            // its own clock time. For example, 09:00 with offset Z shows as 12:00 for Moscow.
            val parsed =
                runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
                    ?: runCatching { ZonedDateTime.parse(raw).withZoneSameInstant(zone).toLocalDateTime() }.getOrNull()
                    ?: runCatching { LocalDateTime.parse(raw) }.getOrNull()
                    ?: return raw
            return parsed.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
        }

    }

    private fun getCurrentVersionCode(): Long {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Uses longVersionCode from API 28 onward, and widens the deprecated int versionCode
            // on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        } catch (e: Exception) {
            Log.e("Updater", "Unable to resolve current versionCode", e)
            1L
        }
    }

    private fun getCurrentVersionName(): String {
        return try {
            // A null or blank versionName becomes "unknown", the same value returned when the
            // lookup fails.
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
                .ifBlank { "unknown" }
        } catch (e: Exception) {
            Log.e("Updater", "Unable to resolve current versionName", e)
            "unknown"
        }
    }

}
