/*
 * Sends a delivery-receipt acknowledgement for a courier push to the backend without blocking the
 * caller. report checks the ids on the calling thread, then queues a JSON POST on one shared
 * background thread, so reports go out one at a time in call order. Any failure, including a
 * non-2xx status, is only logged.
 */
package com.selnenix.vl

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

object CourierPushReceiptReporter {
    private const val TAG = "CourierPushReceipt"
    private const val NETWORK_TIMEOUT_MS = 5_000
    private const val DEFAULT_COURIER_BASE_URL = "https://courier-service.example/api/mobile/courier"

    /**
     * With a single worker, reports never overlap, and each waits behind earlier ones for up to
     * their connect and read timeouts.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun report(
        context: Context,
        deliveryId: String?,
        receiptToken: String?,
        stage: String,
        errorCode: String? = null
    ) {
        val normalizedDeliveryId = deliveryId.orEmpty().trim()
        val normalizedReceiptToken = receiptToken.orEmpty().trim()
        // Null or blank ids, after trimming, drop the report silently, with no request and no log.
        if (normalizedDeliveryId.isBlank() || normalizedReceiptToken.isBlank()) {
            return
        }
        // The queued task keeps only the application context, not the caller's activity or
        // service.
        val appContext = context.applicationContext
        executor.execute {
            runCatching {
                val payload = JSONObject().apply {
                    put("delivery_id", normalizedDeliveryId)
                    put("receipt_token", normalizedReceiptToken)
                    put("stage", stage.trim())
                    put("device_id", AndroidInstallationIdentity.getOrCreate(appContext))
                    if (!errorCode.isNullOrBlank()) {
                        // Error codes are trimmed and capped at 160 characters; a 200-character
                        // code is sent as its first 160.
                        put("error_code", errorCode.trim().take(160))
                    }
                }.toString().toByteArray(StandardCharsets.UTF_8)

                val connection = (URL(receiptEndpoint()).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = NETWORK_TIMEOUT_MS
                    readTimeout = NETWORK_TIMEOUT_MS
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("X-Selnenix-Mobile-App", "android")
                    setRequestProperty("X-Selnenix-Mobile-Version", "1.5.75")
                    // The length is counted in UTF-8 bytes, so ids with non-ASCII characters are
                    // measured correctly.
                    setFixedLengthStreamingMode(payload.size)
                }
                try {
                    connection.outputStream.use { output ->
                        output.write(payload)
                    }
                    val responseCode = connection.responseCode
                    // Any status outside 200–299 becomes an exception, which runCatching turns
                    // into the log line below.
                    if (responseCode !in 200..299) {
                        error("HTTP $responseCode")
                    }
                } finally {
                    connection.disconnect()
                }
            }.onFailure { error ->
                Log.w(TAG, "Courier push receipt failed at stage=$stage: ${error.message}")
            }
        }
    }

    // Derives the receipt URL from the courier API base by swapping its path.
    private fun receiptEndpoint(): String {
        val configured = DEFAULT_COURIER_BASE_URL
            .trim()
            .takeIf { it.isNotBlank() }
            ?: DEFAULT_COURIER_BASE_URL
        // The trailing slash is removed first so that the suffix still matches a base ending in a
        // slash.
        val normalizedBase = configured
            .trimEnd('/')
            .removeSuffix("/api/mobile/courier")
        return "$normalizedBase/api/push/courier/receipt"
    }
}
