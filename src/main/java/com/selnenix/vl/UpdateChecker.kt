/*
 * Fetches an update descriptor over HTTPS on a new background thread and parses it into
 * UpdateInfo. It then compares the descriptor's version codes with the caller's to build an
 * UpdateCheckResult. Results and errors reach the Callback on that background thread, so callers
 * must switch threads before touching UI.
 */
package com.selnenix.vl

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Проверка обновлений APK через JSON.
 *
 * Пример update.json:
 * {
 *   "latestVersionCode": 2,
 *   "latestVersionName": "1.1",
 *   "apkUrl": "https://...",
 *   "sha256": "HEX",
 *   "changelog": "Что нового",
 *   "minSupportedVersionCode": 1
 * }
 */
internal class UpdateChecker(
    private val updateJsonUrl: String
) {

    interface Callback {
        fun onSuccess(result: UpdateCheckResult)
        fun onError(message: String)
    }

    fun checkForUpdate(currentVersionCode: Long, callback: Callback) {
        Thread {
            try {
                val info = fetchUpdateInfo()
                // Example: with current 3, minimum 4 and latest 5, force and available are both
                // true; with current 5, both are false.
                val forceUpdate = currentVersionCode < info.minSupportedVersionCode
                val available = currentVersionCode < info.latestVersionCode
                callback.onSuccess(
                    UpdateCheckResult(
                        available = available,
                        force = forceUpdate,
                        latestVersionName = info.latestVersionName,
                        changelog = info.changelog,
                        latestVersionCode = info.latestVersionCode,
                        apkUrl = if (available) info.apkUrl else null,
                        sha256 = if (available) info.sha256 else null
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "Update check failed", e)
                // Every failure ends here, from a non-HTTPS URL to a non-2xx status or a missing
                // JSON key.
                callback.onError(e.message ?: "Update check failed")
            }
        }.start()
    }

    private fun fetchUpdateInfo(): UpdateInfo {
        require(updateJsonUrl.startsWith("https://")) { "Update URL must use HTTPS" }
        // A timestamp query parameter makes each request URL unique, so caches between client and
        // server cannot return a stale descriptor. It is joined with "&" when the URL already has
        // a query.
        val noCacheUrl = if (updateJsonUrl.contains("?")) {
            "$updateJsonUrl&ts=${System.currentTimeMillis()}"
        } else {
            "$updateJsonUrl?ts=${System.currentTimeMillis()}"
        }
        val connection = (URL(noCacheUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
        }

        connection.use {
            val code = it.responseCode
            // Non-2xx responses are rejected before the body is read.
            if (code !in 200..299) {
                throw IllegalStateException("Update server returned HTTP $code")
            }

            val json = it.inputStream.bufferedReader().use { reader -> reader.readText() }
            val jsonObject = JSONObject(json)

            val info = UpdateInfo(
                latestVersionCode = jsonObject.getLong("latestVersionCode"),
                latestVersionName = jsonObject.getString("latestVersionName"),
                apkUrl = jsonObject.getString("apkUrl"),
                sha256 = jsonObject.getString("sha256"),
                changelog = jsonObject.optString("changelog", ""),
                minSupportedVersionCode = jsonObject.getLong("minSupportedVersionCode")
            )

            require(info.apkUrl.startsWith("https://")) { "apkUrl must use HTTPS" }
            // A blank hash is rejected, but its format is not checked here.
            require(info.sha256.isNotBlank()) { "sha256 is missing" }
            return info
        }
    }

    /**
     * Runs the block and then disconnects, including when the block throws or when fetchUpdateInfo
     * returns from inside it.
     */
    private inline fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R {
        return try {
            block(this)
        } finally {
            disconnect()
        }
    }

    companion object {
        private const val TAG = "Updater"
    }
}
