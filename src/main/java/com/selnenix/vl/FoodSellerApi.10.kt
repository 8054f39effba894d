package com.selnenix.vl

import java.io.DataOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// HTTP helpers that send JSON and multipart requests, read the responses, and pull a readable
// message out of error bodies.
object FoodSellerApi {
    data class SignedAuth(
        val bearerToken: String? = null,
        val sessionCookie: String? = null
    )

    /**
     * Volatile so a request started on any thread sees the latest stored credentials.
     */
    @Volatile
    private var signedAuth: SignedAuth = SignedAuth()

    private fun requestJson(
        method: String,
        urlString: String,
        userId: Int,
        body: JSONObject? = null,
        bearerToken: String? = null,
        sessionCookie: String? = null
    ): JSONObject? {
        val url = URL(urlString)
        /**
         * Read once so the token and cookie used for this request come from the same SignedAuth
         * value.
         */
        val auth = signedAuth
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 8000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // Ids below 1 are sent as 1; for example, userId 0 or -5 gives "1".
            setRequestProperty("x-user-id", userId.coerceAtLeast(1).toString())
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.63")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10563")
            // Explicit credentials win; blank ones fall back to the stored signed auth.
            val authToken = bearerToken?.trim().orEmpty()
                .ifBlank { auth.bearerToken.orEmpty() }
            val authCookie = sessionCookie?.trim().orEmpty()
                .ifBlank { auth.sessionCookie.orEmpty() }
            if (authToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $authToken")
            }
            if (authCookie.isNotBlank()) {
                setRequestProperty("Cookie", authCookie)
            }
        }

        return try {
            if (body != null) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }

            val responseCode = connection.responseCode
            // Error bodies come from errorStream, which can be null; raw is then empty and the
            // message becomes "Request failed".
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (responseCode !in 200..299) {
                // The update gate sees every non-2xx status and body before the exception is
                // thrown.
                AppUpdateGate.maybeTrigger(responseCode, raw)
                throw FoodSellerApiHttpException(
                    responseCode,
                    extractErrorMessage(raw)
                )
            }

            val trimmed = raw.trim()
            when {
                trimmed.isBlank() -> null
                trimmed.startsWith("{") -> JSONObject(trimmed)
                // A top-level array is wrapped as {"items": [...]} so callers always get an
                // object; a blank or non-JSON body gives null.
                trimmed.startsWith("[") -> JSONObject().apply { put("items", JSONArray(trimmed)) }
                else -> null
            }
        } finally {
            // Runs on success and on every thrown exception.
            connection.disconnect()
        }
    }

    private fun uploadMultipart(
        urlString: String,
        userId: Int,
        fileFieldName: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): JSONObject {
        // The random UUID makes it unlikely that the boundary text occurs inside the file bytes.
        val boundary = "----foodseller${UUID.randomUUID()}"
        val auth = signedAuth
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("x-user-id", userId.coerceAtLeast(1).toString())
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.63")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10563")
            // Uploads take no per-call credentials and use only the stored signed auth.
            if (!auth.bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer ${auth.bearerToken}")
            }
            if (!auth.sessionCookie.isNullOrBlank()) {
                setRequestProperty("Cookie", auth.sessionCookie)
            }
        }

        return try {
            // use closes the body stream before responseCode is read.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"\r\n")
                output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                output.write(bytes)
                // The CRLF before the closing boundary belongs to the delimiter, not the file; the
                // trailing "--" ends the body.
                output.writeBytes("\r\n--$boundary--\r\n")
                output.flush()
            }

            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (responseCode !in 200..299) {
                AppUpdateGate.maybeTrigger(responseCode, raw)
                throw FoodSellerApiHttpException(
                    responseCode,
                    extractErrorMessage(raw)
                )
            }

            // A blank success body yields an empty object here, not null as in requestJson.
            JSONObject(raw.ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Array messages are joined with "; " and blank entries are dropped, so ["a"," ","b"] gives
     * "a; b". A blank string message falls back to "error", then to the raw body. Invalid JSON
     * returns the trimmed body.
     */
    private fun extractErrorMessage(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "Request failed"
        if (trimmed.startsWith("{")) {
            return runCatching {
                val json = JSONObject(trimmed)
                when (val messageValue = json.opt("message")) {
                    is JSONArray -> buildString {
                        for (index in 0 until messageValue.length()) {
                            val line = messageValue.optString(index).trim()
                            if (line.isNotBlank()) {
                                if (isNotBlank()) append("; ")
                                append(line)
                            }
                        }
                    }.ifBlank { trimmed }

                    is String -> messageValue.ifBlank {
                        json.optString("error").ifBlank { trimmed }
                    }

                    else -> json.optString("error").ifBlank { trimmed }
                }
            }.getOrElse { trimmed }
        }
        return trimmed
    }
}
