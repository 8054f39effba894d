/*
 * Wraps a bike rental JSON-over-HTTP service: listing categories and bikes, reading one bike or
 * the user's rentals, uploading a photo, and creating, taking, cancelling and returning a rental.
 * Each public call clamps its ids to at least 1 and sends the user id both in the query string and
 * in an x-user-id header. It then goes through requestJson or requestMultipart, which block the
 * calling thread on network I/O and turn any non-2xx reply into BikeRentalApiHttpException.
 * Replies are mapped into DTOs by the private parse functions, which fill missing fields with
 * defaults and skip array entries that are not objects. The object holds only constants, so calls
 * share no mutable state.
 */
package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Stateless singleton: every call opens its own connection and disconnects it before returning, so
 * calls can run one after another without setup or teardown.
 */
object BikeRentalApi {
    private const val BASE = "https://bikes.example/api/mobile/bike-rental"
    /**
     * Used as both the connect timeout and the read timeout, each applied on its own, so one
     * request can wait up to about 20 seconds in total.
     */
    private const val NETWORK_TIMEOUT_MS = 10_000
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    fun resolveMediaUrl(raw: String?): String? = NewsApi.resolveMediaUrl(raw)

    /**
     * Fetches categories for the user; a reply without an "items" array yields an empty list
     * rather than an error.
     */
    fun fetchCategories(userId: Int): List<RentalCategoryDto> {
        // A zero or negative id is raised to 1, e.g. userId = -5 is sent as user_id=1; every
        // public method below does the same.
        val uid = userId.coerceAtLeast(1)
        val response = getJson("$BASE/categories?user_id=$uid", mapOf("x-user-id" to "$uid"))
        val items = response.optJSONArray("items") ?: JSONArray()
        val result = mutableListOf<RentalCategoryDto>()
        for (index in 0 until items.length()) {
            // Entries that are not JSON objects, such as a stray number or null, are dropped
            // instead of failing the whole list.
            val item = items.optJSONObject(index) ?: continue
            result += RentalCategoryDto(
                id = item.optInt("id", 0),
                name = item.optString("name", ""),
                icon = item.optString("icon", "").ifBlank { null },
                availableCount = item.optInt("available_count", 0)
            )
        }
        return result
    }

    /**
     * Lists bikes, optionally filtered by category; a null or non-positive categoryId leaves the
     * filter out, so categoryId = 0 returns bikes of every category.
     */
    fun fetchBikes(userId: Int, categoryId: Int? = null): List<BikeRentalBikeDto> {
        val uid = userId.coerceAtLeast(1)
        val query = buildString {
            append("$BASE/bikes?user_id=$uid")
            if (categoryId != null && categoryId > 0) append("&category_id=$categoryId")
        }
        val response = getJson(query, mapOf("x-user-id" to "$uid"))
        val items = response.optJSONArray("items") ?: JSONArray()
        return parseBikesArray(items)
    }

    /**
     * Unlike the list calls, the reply here is parsed directly as one bike object, so the server
     * is expected to return the bike at the top level.
     */
    fun fetchBike(id: Int, userId: Int): BikeRentalBikeDto {
        val uid = userId.coerceAtLeast(1)
        val response = getJson("$BASE/bikes/${id.coerceAtLeast(1)}?user_id=$uid", mapOf("x-user-id" to "$uid"))
        return parseBike(response)
    }

    /**
     * Reads the current user's rentals from the "items" array; each entry goes through
     * parseRental, the same mapping the POST actions use.
     */
    fun fetchMyRentals(userId: Int): List<BikeRentalRentalDto> {
        val uid = userId.coerceAtLeast(1)
        val response = getJson("$BASE/rentals/me?user_id=$uid", mapOf("x-user-id" to "$uid"))
        val items = response.optJSONArray("items") ?: JSONArray()
        val rentals = mutableListOf<BikeRentalRentalDto>()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            rentals += parseRental(item)
        }
        return rentals
    }

    /**
     * Uploads one file as multipart form data and returns the URL from the reply; the user id
     * travels three ways: query, form field "user_id" and header.
     */
    fun uploadPhoto(userId: Int, fileName: String, mimeType: String, bytes: ByteArray): String {
        val uid = userId.coerceAtLeast(1)
        val response = requestMultipart(
            targetUrl = "$BASE/upload-photo?user_id=$uid",
            fileFieldName = "photo",
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
            formFields = mapOf("user_id" to "$uid"),
            extraHeaders = mapOf("x-user-id" to "$uid")
        )
        // A missing or blank "url" throws IllegalStateException, so callers never receive an empty
        // URL.
        return response.optString("url", "").ifBlank {
            throw IllegalStateException("Сервер не вернул URL фото")
        }
    }

    /**
     * Books a bike for a planned time window, with times sent as epoch milliseconds; the reply is
     * the created rental as mapped by parseRental.
     */
    fun createRental(
        userId: Int,
        bikeId: Int,
        plannedStartMs: Long,
        plannedEndMs: Long,
        lat: Double?,
        lng: Double?,
        note: String?,
        photoUrls: List<String>
    ): BikeRentalRentalDto {
        val uid = userId.coerceAtLeast(1)
        val payload = JSONObject().apply {
            put("user_id", uid)
            put("bike_id", bikeId)
            put("planned_start_at", plannedStartMs)
            put("planned_end_at", plannedEndMs)
            // Coordinates are optional: a null lat or lng leaves its key out of the payload rather
            // than sending JSON null.
            if (lat != null) put("start_lat", lat)
            if (lng != null) put("start_lng", lng)
            // A blank note, e.g. "   ", is treated like null and not sent.
            if (!note.isNullOrBlank()) put("start_note", note)
            // The photos array is always present, and is empty when photoUrls is empty.
            put("photos", JSONArray(photoUrls))
        }
        return parseRental(
            requestJson(
                method = "POST",
                targetUrl = "$BASE/rentals?user_id=$uid",
                body = payload,
                extraHeaders = mapOf("x-user-id" to "$uid")
            )
        )
    }

    /**
     * Starts a booked rental; payload rules match createRental, but without bike id or planned
     * times.
     */
    fun takeRental(rentalId: Int, userId: Int, lat: Double?, lng: Double?, note: String?, photoUrls: List<String>): BikeRentalRentalDto {
        val uid = userId.coerceAtLeast(1)
        val payload = JSONObject().apply {
            put("user_id", uid)
            if (lat != null) put("start_lat", lat)
            if (lng != null) put("start_lng", lng)
            if (!note.isNullOrBlank()) put("start_note", note)
            put("photos", JSONArray(photoUrls))
        }
        return parseRental(
            requestJson(
                method = "POST",
                targetUrl = "$BASE/rentals/${rentalId.coerceAtLeast(1)}/take?user_id=$uid",
                body = payload,
                extraHeaders = mapOf("x-user-id" to "$uid")
            )
        )
    }

    /**
     * Asks what cancelling would cost before cancelling; missing fields read as 0 tokens and 0.0
     * hours.
     */
    fun cancelPreview(rentalId: Int, userId: Int): BikeRentalCancelPreviewDto {
        val uid = userId.coerceAtLeast(1)
        val response = getJson("$BASE/rentals/${rentalId.coerceAtLeast(1)}/cancel-preview?user_id=$uid", mapOf("x-user-id" to "$uid"))
        return BikeRentalCancelPreviewDto(
            penaltyTokens = response.optInt("penalty_tokens", 0),
            hoursToStart = response.optDouble("hours_to_start", 0.0)
        )
    }

    /**
     * Cancels the rental; the body carries only the user id, and the reply is the updated rental.
     */
    fun cancelRental(rentalId: Int, userId: Int): BikeRentalRentalDto {
        val uid = userId.coerceAtLeast(1)
        val target = "$BASE/rentals/${rentalId.coerceAtLeast(1)}/cancel?user_id=$uid"
        val payload = JSONObject().apply {
            put("user_id", uid)
        }
        return parseRental(
            requestJson(
                method = "POST",
                targetUrl = target,
                body = payload,
                extraHeaders = mapOf("x-user-id" to "$uid")
            )
        )
    }

    /**
     * Ends a rental; same shape as takeRental, but location and note go under the return_ keys
     * instead of start_.
     */
    fun returnRental(rentalId: Int, userId: Int, lat: Double?, lng: Double?, note: String?, photoUrls: List<String>): BikeRentalRentalDto {
        val uid = userId.coerceAtLeast(1)
        val payload = JSONObject().apply {
            put("user_id", uid)
            if (lat != null) put("return_lat", lat)
            if (lng != null) put("return_lng", lng)
            if (!note.isNullOrBlank()) put("return_note", note)
            put("photos", JSONArray(photoUrls))
        }
        return parseRental(
            requestJson(
                method = "POST",
                targetUrl = "$BASE/rentals/${rentalId.coerceAtLeast(1)}/return?user_id=$uid",
                body = payload,
                extraHeaders = mapOf("x-user-id" to "$uid")
            )
        )
    }

    /**
     * Shared by list replies; object entries are mapped in order, and anything else is skipped.
     */
    private fun parseBikesArray(array: JSONArray): List<BikeRentalBikeDto> {
        val result = mutableListOf<BikeRentalBikeDto>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            result += parseBike(item)
        }
        return result
    }

    /**
     * Maps a bike JSON object; absent nested objects give null tariff, point and category fields
     * instead of throwing.
     */
    private fun parseBike(obj: JSONObject): BikeRentalBikeDto {
        val photosArray = obj.optJSONArray("photos") ?: JSONArray()
        val photos = mutableListOf<String>()
        for (index in 0 until photosArray.length()) {
            val photo = photosArray.optJSONObject(index) ?: continue
            // URLs are trimmed first, so a whitespace-only file_url is dropped rather than kept.
            val url = photo.optString("file_url", "").trim()
            if (url.isNotBlank()) photos += url
        }
        val tariffObj = obj.optJSONObject("tariff")
        val pointObj = obj.optJSONObject("point")
        val categoryObj = obj.optJSONObject("category")
        // Blank strings become null. A missing or blank status becomes "FREE". A manufacture year
        // of 0 or below becomes null. min_price_tokens and category_id are null when the key is
        // absent or holds JSON null, so a real 0 stays distinguishable from "not given".
        return BikeRentalBikeDto(
            id = obj.optInt("id", 0),
            name = obj.optString("name", ""),
            model = obj.optString("model", "").ifBlank { null },
            manufactureYear = obj.optInt("manufacture_year", 0).takeIf { it > 0 },
            serialNumber = obj.optString("serial_number", "").ifBlank { null },
            description = obj.optString("description", "").ifBlank { null },
            status = obj.optString("status", "FREE").ifBlank { "FREE" },
            coverUrl = obj.optString("cover_url", "").ifBlank { null },
            photos = photos,
            tariff = tariffObj?.let(::parseTariff),
            point = pointObj?.let(::parsePoint),
            minPriceTokens = if (obj.has("min_price_tokens") && !obj.isNull("min_price_tokens")) obj.optInt("min_price_tokens") else null,
            categoryId = if (obj.has("category_id") && !obj.isNull("category_id")) obj.optInt("category_id") else null,
            categoryName = categoryObj?.optString("name", "")?.ifBlank { null },
            categoryIcon = categoryObj?.optString("icon", "")?.ifBlank { null }
        )
    }

    /**
     * Rules keep the server's order. A missing or blank unit falls back to "HOUR", and day_of_week
     * is null unless present and non-null.
     */
    private fun parseTariff(obj: JSONObject): BikeRentalTariffDto {
        val rulesArray = obj.optJSONArray("rules") ?: JSONArray()
        val rules = mutableListOf<BikeRentalTariffRuleDto>()
        for (index in 0 until rulesArray.length()) {
            val rule = rulesArray.optJSONObject(index) ?: continue
            rules += BikeRentalTariffRuleDto(
                id = rule.optInt("id", 0),
                unit = rule.optString("unit", "HOUR").ifBlank { "HOUR" },
                priceTokens = rule.optInt("price_tokens", 0),
                dayOfWeek = if (rule.has("day_of_week") && !rule.isNull("day_of_week")) rule.optInt("day_of_week") else null
            )
        }
        return BikeRentalTariffDto(
            id = obj.optInt("id", 0),
            name = obj.optString("name", ""),
            depositTokens = obj.optInt("deposit_tokens", 0),
            rules = rules
        )
    }

    /**
     * Missing coordinates read as 0.0 and a missing radius as 0, so a point without data lands at
     * latitude 0, longitude 0.
     */
    private fun parsePoint(obj: JSONObject): BikeRentalPointDto {
        return BikeRentalPointDto(
            id = obj.optInt("id", 0),
            name = obj.optString("name", ""),
            lat = obj.optDouble("lat", 0.0),
            lng = obj.optDouble("lng", 0.0),
            radiusMeters = obj.optInt("radius_meters", 0)
        )
    }

    /**
     * Maps a rental JSON object, including its nested bike and that bike's category; a missing
     * "bike" leaves bikeName and the category fields null.
     */
    private fun parseRental(obj: JSONObject): BikeRentalRentalDto {
        val photosArray = obj.optJSONArray("photos") ?: JSONArray()
        val photos = mutableListOf<BikeRentalRentalPhotoDto>()
        for (index in 0 until photosArray.length()) {
            val photo = photosArray.optJSONObject(index) ?: continue
            val url = photo.optString("file_url", "").trim()
            if (url.isBlank()) continue
            // The "START" default applies only when "phase" is missing; an empty phase string is
            // kept as it is.
            photos += BikeRentalRentalPhotoDto(
                phase = photo.optString("phase", "START"),
                url = url
            )
        }
        val bikeObj = obj.optJSONObject("bike")
        val categoryObj = bikeObj?.optJSONObject("category")
        // Timestamps are kept as strings, and a numeric value comes back as its decimal text. A
        // missing status becomes "ACTIVE" and a missing deposit status becomes "HELD".
        // cancel_penalty_tokens is null unless present and non-null.
        return BikeRentalRentalDto(
            id = obj.optInt("id", 0),
            bikeId = obj.optInt("bike_id", 0),
            bikeName = bikeObj?.optString("name", "")?.ifBlank { null },
            status = obj.optString("status", "ACTIVE").ifBlank { "ACTIVE" },
            priceTokens = obj.optInt("price_tokens", 0),
            depositTokens = obj.optInt("deposit_tokens", 0),
            depositStatus = obj.optString("deposit_status", "HELD").ifBlank { "HELD" },
            plannedStartAt = obj.optString("planned_start_at", "").ifBlank { null },
            startedAt = obj.optString("started_at", "").ifBlank { null },
            plannedEndAt = obj.optString("planned_end_at", "").ifBlank { null },
            returnedAt = obj.optString("returned_at", "").ifBlank { null },
            canceledAt = obj.optString("canceled_at", "").ifBlank { null },
            cancelPenaltyTokens = if (obj.has("cancel_penalty_tokens") && !obj.isNull("cancel_penalty_tokens")) obj.optInt("cancel_penalty_tokens") else null,
            startNote = obj.optString("start_note", "").ifBlank { null },
            returnNote = obj.optString("return_note", "").ifBlank { null },
            photos = photos,
            categoryName = categoryObj?.optString("name", "")?.ifBlank { null },
            categoryIcon = categoryObj?.optString("icon", "")?.ifBlank { null }
        )
    }

    /**
     * Issues a GET with no body through requestJson.
     */
    private fun getJson(targetUrl: String, extraHeaders: Map<String, String> = emptyMap()): JSONObject {
        return requestJson("GET", targetUrl, null, extraHeaders)
    }

    /**
     * Sends one JSON request and returns the reply as a JSONObject; the connection is always
     * disconnected in the finally block, on success or exception.
     */
    private fun requestJson(method: String, targetUrl: String, body: JSONObject?, extraHeaders: Map<String, String> = emptyMap()): JSONObject {
        val connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            setRequestProperty("Accept", "application/json")
            // Output and Content-Type are enabled only when there is a body, so GET requests stay
            // bodiless.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            // Extra headers are applied after the defaults, so a caller could override any of
            // them, for example Accept.
            for ((key, value) in extraHeaders) {
                setRequestProperty(key, value)
            }
        }
        return try {
            // The body must be fully written before responseCode is read, since reading the code
            // sends the request and the output stream can no longer be used.
            if (body != null) {
                connection.outputStream.use { stream ->
                    stream.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }
            // On failure the body comes from errorStream, which may be null (for example with no
            // error body), in which case the body becomes an empty string.
            val responseCode = connection.responseCode
            val rawBody = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (responseCode !in 200..299) {
                // The status and raw body are passed to AppUpdateGate before throwing, so it sees
                // every non-2xx reply, including ones the caller catches.
                AppUpdateGate.maybeTrigger(responseCode, rawBody)
                throw BikeRentalApiHttpException(responseCode, rawBody)
            }
            // A blank 2xx body, such as from a 204, becomes an empty JSONObject instead of a parse
            // error.
            val trimmed = rawBody.trim()
            // A top-level array is wrapped so callers can read it as "items"
            if (trimmed.startsWith("[")) JSONObject().put("items", JSONArray(trimmed)) else JSONObject(trimmed.ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts a single file plus text fields as multipart/form-data; status handling, AppUpdateGate
     * and the thrown exception match requestJson.
     */
    private fun requestMultipart(
        targetUrl: String,
        fileFieldName: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        formFields: Map<String, String>,
        extraHeaders: Map<String, String> = emptyMap()
    ): JSONObject {
        // The random UUID makes it very unlikely that the boundary appears inside the file bytes
        // or field values.
        val boundary = "----bikerental${UUID.randomUUID()}"
        val connection = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            doOutput = true
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            for ((key, value) in extraHeaders) {
                setRequestProperty(key, value)
            }
        }
        return try {
            // Each field is written as its own part. The part order is: fields, then the file,
            // then the closing boundary with a trailing "--".
            DataOutputStream(connection.outputStream).use { stream ->
                formFields.forEach { (key, value) ->
                    stream.writeBytes("--$boundary\r\n")
                    // DataOutputStream.writeBytes keeps only the low 8 bits of each char, so field
                    // names written this way must be ASCII. Values are written as UTF-8 bytes
                    // instead.
                    stream.writeBytes("Content-Disposition: form-data; name=\"$key\"\r\n\r\n")
                    stream.write(value.toByteArray(StandardCharsets.UTF_8))
                    stream.writeBytes("\r\n")
                }
                stream.writeBytes("--$boundary\r\n")
                // This header is encoded as UTF-8 so that a non-ASCII fileName keeps its bytes;
                // writeBytes would cut each char to one byte.
                stream.write("Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"\r\n".toByteArray(StandardCharsets.UTF_8))
                stream.writeBytes("Content-Type: $mimeType\r\n\r\n")
                stream.write(bytes)
                // The leading CRLF ends the file part. The boundary with "--" appended marks the
                // end of the whole body.
                stream.writeBytes("\r\n--$boundary--\r\n")
                stream.flush()
            }
            val responseCode = connection.responseCode
            val rawBody = if (responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (responseCode !in 200..299) {
                AppUpdateGate.maybeTrigger(responseCode, rawBody)
                throw BikeRentalApiHttpException(responseCode, rawBody)
            }
            // A top-level array is not wrapped here as in requestJson, so a reply that is not a
            // JSON object makes the JSONObject constructor throw JSONException.
            JSONObject(rawBody.trim().ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }
}
