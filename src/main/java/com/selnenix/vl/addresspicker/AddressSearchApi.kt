/*
 * Wraps four JSON endpoints of the address service (config, suggest, resolve and nearby), each
 * built on requestJson. requestJson opens a blocking HttpURLConnection, adds fixed app headers
 * plus any stored bearer token and cookie, and returns the parsed body, or null when the body is
 * blank or the literal null. Non-2xx statuses throw, so callers must catch: 401 and 403 become
 * AddressSearchAuthException, and other statuses become IllegalStateException. The credentials are
 * process-wide state set through setAuthCredentials and read on every request, so they must be set
 * before the calls they should apply to. Missing response fields fall back to cautious defaults.
 */
package com.selnenix.vl.addresspicker

import com.selnenix.vl.AppUpdateGate
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * HTTP-клиент серверных эндпоинтов поиска адреса.
 * Токен и cookie передаются, только если они заданы через [setAuthCredentials].
 */
internal object AddressSearchApi {
    private const val BASE_URL = "https://address-service.example/api/geo"
    private const val CONNECT_TIMEOUT_MS = 6_000
    private const val READ_TIMEOUT_MS = 8_000
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    /**
     * Volatile so that a value set on one thread is seen by requests running on others; null means
     * no Authorization header is sent.
     */
    @Volatile
    private var authAccessToken: String? = null

    /**
     * Sent verbatim as the Cookie header when non-null.
     */
    @Volatile
    private var authSessionCookie: String? = null

    /**
     * Trims both values and stores null for null or blank input, so passing "  " clears a
     * credential instead of sending an empty header.
     */
    fun setAuthCredentials(accessToken: String?, sessionCookie: String?) {
        authAccessToken = accessToken?.trim()?.takeIf(String::isNotBlank)
        authSessionCookie = sessionCookie?.trim()?.takeIf(String::isNotBlank)
    }

    /**
     * Returned by config() when the server answers with an empty body; its limits equal the
     * defaults used for missing fields.
     */
    val DISABLED = AddressSearchConfigDto(
        suggestEnabled = false,
        minQueryLength = 3,
        maxQueryLength = 200,
        debounceMs = 400L,
    )

    fun config(): AddressSearchConfigDto {
        // HTTP and parse failures are not caught here and reach the caller as exceptions; only a
        // blank or null body falls back to DISABLED.
        val json = requestJson("GET", "$BASE_URL/address-config", null) ?: return DISABLED
        // Server values are clamped, e.g. min_query_length 0 becomes 1 and debounce_ms 100 becomes
        // 250.
        return AddressSearchConfigDto(
            suggestEnabled = json.optBoolean("suggest_enabled", false),
            minQueryLength = json.optInt("min_query_length", 3).coerceIn(1, 20),
            maxQueryLength = json.optInt("max_query_length", 200).coerceIn(20, 500),
            debounceMs = json.optLong("debounce_ms", 400L).coerceIn(250L, 1_000L),
        )
    }

    fun suggest(query: String, serviceCityId: Int?): AddressSuggestResultDto {
        // service_city_id is added only when positive; null, zero and negative ids are left out of
        // the body.
        val body = JSONObject()
            .put("query", query)
            .apply { serviceCityId?.takeIf { it > 0 }?.let { put("service_city_id", it) } }
        // A blank response is treated as an empty object, which yields available = false and no
        // suggestions.
        val json = requestJson("POST", "$BASE_URL/address-suggest", body) ?: JSONObject()
        val arr = json.optJSONArray("suggestions")
        val list = mutableListOf<AddressSuggestionDto>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val value = item.optString("value", "").trim()
                // Entries without a usable value are dropped, so the list can be shorter than the
                // server array.
                if (value.isBlank()) continue
                // Falls back to value when unrestricted_value is missing or blank, e.g.
                // {"value":"Lenina 5"} gives unrestrictedValue "Lenina 5".
                val unrestricted = item.optString("unrestricted_value", value).trim().ifBlank { value }
                list.add(
                    AddressSuggestionDto(
                        value = value,
                        unrestrictedValue = unrestricted,
                        level = item.optString("level", "other"),
                    ),
                )
            }
        }
        return AddressSuggestResultDto(
            available = json.optBoolean("available", false),
            reason = json.optString("reason", "").takeIf(String::isNotBlank),
            suggestions = list,
        )
    }

    fun resolve(unrestrictedValue: String): AddressResolveResultDto {
        val json = requestJson(
            "POST",
            "$BASE_URL/address-resolve",
            JSONObject().put("unrestricted_value", unrestrictedValue),
        ) ?: JSONObject()
        // With an empty response, available and found are false, precision is none, and both
        // requiresManualPin and requiresConfirmation are true.
        return AddressResolveResultDto(
            available = json.optBoolean("available", false),
            found = json.optBoolean("found", false),
            address = json.optString("address", "").trim(),
            lat = json.coord("lat"),
            lng = json.coord("lng"),
            precision = json.optString("precision", "none"),
            requiresManualPin = json.optBoolean("requires_manual_pin", true),
            requiresConfirmation = json.optBoolean("requires_confirmation", true),
            houseVerified = if (json.has("house_verified") && !json.isNull("house_verified")) {
                // Reached only for a present, non-null value; a value that is not a boolean then
                // reads as false.
                json.optBoolean("house_verified")
            } else {
                // Null keeps "unknown" apart from false when the field is absent or JSON null.
                null
            },
        )
    }

    /**
     * Yields null for absent or JSON-null fields and for values that optDouble cannot turn into a
     * finite number, e.g. "abc" becomes NaN and then null.
     */
    private fun JSONObject.coord(name: String): Double? {
        if (isNull(name)) return null
        val v = optDouble(name, Double.NaN)
        return if (v.isFinite()) v else null
    }

    fun nearby(lat: Double, lng: Double, serviceCityId: Int?): NearbyAddressResultDto {
        // Unlike suggest, any non-null serviceCityId is sent here, including zero and negative
        // values.
        val body = JSONObject()
            .put("lat", lat)
            .put("lng", lng)
            .apply { serviceCityId?.let { put("service_city_id", it) } }
        val json = requestJson("POST", "$BASE_URL/address-nearby", body) ?: JSONObject()
        val arr = json.optJSONArray("candidates")
        val list = mutableListOf<NearbyAddressDto>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Each candidate is copied through its string form before lat and lng are
                // overwritten with the requested point, which leaves the parsed array untouched;
                // candidates that readAddressSelection rejects are skipped.
                val selection = readAddressSelection(JSONObject(item.toString()).put("lat", lat).put("lng", lng).toString())
                    ?: continue
                // A missing distance_meters is reported as 0.0.
                list.add(NearbyAddressDto(selection, item.optDouble("distance_meters", 0.0)))
            }
        }
        return NearbyAddressResultDto(
            address = readReverseAddress(json),
            precision = json.optString("precision", "none"),
            candidates = list,
        )
    }

    /**
     * Returns null only for a blank or literal null body; a malformed body throws from the
     * JSONObject constructor.
     */
    private fun requestJson(method: String, url: String, payload: JSONObject?): JSONObject? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        connection.setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
        connection.setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
        connection.setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
        authAccessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        authSessionCookie?.let { connection.setRequestProperty("Cookie", it) }
        // doOutput is set only for requests with a body, so GET calls never open an output stream.
        if (payload != null) {
            connection.doOutput = true
        }
        try {
            if (payload != null) {
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }
            }
            val status = connection.responseCode
            // errorStream can be null when the server sent no error body, hence the orEmpty below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.use { input ->
                BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader -> reader.readText() }
            }.orEmpty()
            if (status !in 200..299) {
                // The status and error body are passed on before any throw, so this hook sees
                // every non-2xx response.
                AppUpdateGate.maybeTrigger(status, responseText)
                if (status == 401 || status == 403) {
                    // This exception subclasses IllegalStateException, so a handler must catch it
                    // before a general IllegalStateException handler to tell the two apart.
                    throw AddressSearchAuthException(status)
                }
                throw IllegalStateException("HTTP $status")
            }
            val trimmed = responseText.trim()
            return if (trimmed.isBlank() || trimmed == "null") null else JSONObject(trimmed)
        } finally {
            // Runs on success and on every exception, releasing the connection.
            connection.disconnect()
        }
    }
}
