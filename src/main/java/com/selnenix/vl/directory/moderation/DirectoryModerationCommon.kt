/*
 * Stateless helpers for the moderation screens. They clean raw server text, reformat ISO dates,
 * compute a period end from today, map status codes to labels and turn request failures into user
 * messages.
 */
package com.selnenix.vl.directory.moderation

import android.content.Context
import com.selnenix.vl.DirectoryApiHttpException
import com.selnenix.vl.R
import org.json.JSONObject
import java.time.LocalDate
import java.util.Locale

internal fun normalizeNullableText(raw: String?): String? {
    val t = raw.orEmpty().trim()
    if (t.isBlank()) return null
    // The literal strings "null" and "undefined", in any letter case, count as missing.
    return when (t.lowercase()) {
        "null", "undefined" -> null
        else -> t
    }
}

internal fun formatIsoDateToRu(rawIso: String?): String? {
    val s = rawIso.orEmpty().trim()
    // Only the first ten characters are read, so "YYYY-MM-DDThh:mm" becomes "DD.MM.YYYY"; fewer
    // than three parts or a wrong part width gives null.
    if (s.length < 10) return null
    val datePart = s.substring(0, 10)
    val chunks = datePart.split("-")
    if (chunks.size != 3) return null
    val (y, m, d) = chunks
    if (y.length != 4 || m.length != 2 || d.length != 2) return null
    return String.format(Locale.forLanguageTag("ru-RU"), "%s.%s.%s", d, m, y)
}

internal fun computePeriodEndFromToday(durationDays: Int): String {
    // Durations below 1 are raised to 1, so 0 days still yields tomorrow's ISO date.
    val days = durationDays.coerceAtLeast(1)
    return LocalDate.now().plusDays(days.toLong()).toString()
}

internal fun resolveDirectoryStatusLabel(context: Context, statusRaw: String): String {
    val v = statusRaw.trim().lowercase()
    return when (v) {
        "draft" -> context.getString(R.string.directory_status_draft)
        "on_moderation" -> context.getString(R.string.directory_status_on_moderation)
        "active" -> context.getString(R.string.directory_status_active)
        "paused" -> "Скрыта владельцем"
        "blocked" -> context.getString(R.string.directory_status_blocked)
        "expired" -> context.getString(R.string.directory_status_expired)
        else -> statusRaw.ifBlank { context.getString(R.string.profile_data_empty) }
    }
}

internal fun formatDirectoryModerationError(context: Context, error: Throwable, fallbackRes: Int): String {
    if (error is DirectoryApiHttpException) {
        val raw = error.responseBody.trim()
        if (raw.isNotBlank()) {
            // Uses the JSON "message" field when present; a body that fails to parse or has no
            // message falls back to the raw text.
            val parsed = runCatching { JSONObject(raw).optString("message", "") }
                .getOrNull()
                .orEmpty()
                .ifBlank { raw }
            if (parsed.isNotBlank()) return parsed
        }
    }
    return context.getString(fallbackRes)
}
