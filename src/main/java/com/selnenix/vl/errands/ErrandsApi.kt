/*
 * Wraps the errand backend over HttpURLConnection. Each public call names a method and a path,
 * goes through the private request helper, and maps the returned JSONObject into DTOs with the
 * parse helpers. request sends a JSON body or raw bytes and attaches the bearer token and cookie
 * last stored by setAuthCredentials. It returns the decoded 2xx body, or hands a failing status to
 * AppUpdateGate and then throws. Most state changes go through action, which posts to /{id}/{name}
 * and parses the answer as the updated errand. Credentials must be set before a call for it to
 * carry them.
 */
package com.selnenix.vl.errands

import android.app.Application
import android.net.Uri
import com.selnenix.vl.AppUpdateGate
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.ui.ImageUploadUtils
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the errand endpoints of the courier backend (customer side, courier side, chat and
 * live location). Every call blocks on network I/O and throws IllegalStateException with the
 * server's message when the answer is outside 2xx. Credentials come from [syncSignedAuth].
 */
object ErrandsApi {
    private const val BASE_URL = "https://courier-backend.example/api/mobile/errands"
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private const val NETWORK_TIMEOUT_MS = 20000

    /**
     * Volatile so that credentials set on one thread are seen by requests running on worker
     * threads.
     */
    @Volatile
    private var authAccessToken: String? = null

    @Volatile
    private var authSessionCookie: String? = null

    /** Blank values are stored as null, so the matching header is left out. */
    fun setAuthCredentials(accessToken: String?, sessionCookie: String?) {
        authAccessToken = accessToken?.trim()?.takeIf { it.isNotBlank() }
        authSessionCookie = sessionCookie?.trim()?.takeIf { it.isNotBlank() }
    }

    /** Takes the current session of the repository for later requests. */
    fun syncSignedAuth(authRepository: AuthRepository) =
        setAuthCredentials(authRepository.getAccessToken(), null)

    /* ----- customer ----- */

    fun config(): ErrandConfigDto = parseConfig(request("GET", "/config"))

    /** Active errands of the customer, or the archive (completed and canceled) when [active] is false. */
    fun my(active: Boolean): List<ErrandDto> = parseList(request("GET", "/my?active=${if (active) 1 else 0}"))

    /**
     * Posts to the base URL itself (empty path) with the caller-built JSON unchanged, and parses
     * the answer as the new errand.
     */
    fun create(body: JSONObject): ErrandDto = parseErrand(request("POST", "", body))

    fun get(id: Int): ErrandDto = parseErrand(request("GET", "/$id"))

    /**
     * Same request as get.
     */
    fun detail(id: Int): ErrandDto = get(id)

    fun markPaymentSent(id: Int, kopecks: Int): ErrandDto =
        action(id, "payment-sent", JSONObject().put("amount_kopecks", kopecks))

    /**
     * The same endpoint serves both sides; the courier flag is sent as as_courier.
     */
    fun cancel(id: Int, reason: String, courier: Boolean): ErrandDto =
        action(id, "cancel", JSONObject().put("reason", reason).put("as_courier", courier))

    fun increase(id: Int, rewardKopecks: Int): ErrandDto =
        action(id, "reward", JSONObject().put("reward_kopecks", rewardKopecks))

    fun dispute(id: Int, reason: String): ErrandDto = action(id, "dispute", JSONObject().put("reason", reason))

    /**
     * On Android, JSONObject.put with a null value removes the key, so a null comment is left out
     * of the body instead of being sent as JSON null.
     */
    fun review(id: Int, rating: Int, comment: String?): ErrandDto =
        action(id, "review", JSONObject().put("rating", rating).put("comment", comment))

    /* ----- courier ----- */

    fun available(): ErrandsAvailableDto {
        // One answer carries both the courier's balance figures and the list of offers, which
        // parseList reads from its items array.
        val json = request("GET", "/courier/available")
        // hasPaymentDetails defaults to true when the field is missing; the other numbers default
        // to 0 and the flags to false.
        return ErrandsAvailableDto(
            feeTokens = json.optInt("fee_tokens"),
            balanceTokens = json.optInt("balance_tokens"),
            minimumBalanceTokens = json.optInt("minimum_balance_tokens"),
            activeLimit = json.optInt("active_limit"),
            activeCount = json.optInt("active_count"),
            hasPaymentDetails = json.optBoolean("has_payment_details", true),
            items = parseList(json),
            isOnLine = json.optBoolean("is_on_line"),
            linePriorityEnabled = json.optBoolean("line_priority_enabled"),
            lineFeeTokens = json.optInt("line_fee_tokens"),
            baseFeeTokens = json.optInt("base_fee_tokens"),
        )
    }

    fun courierMine(): List<ErrandDto> = parseList(request("GET", "/courier/mine"))

    fun accept(id: Int): ErrandDto = action(id, "accept", JSONObject())

    fun updateStatus(id: Int, status: String): ErrandDto = action(id, "status", JSONObject().put("status", status))

    fun markPaymentReceived(id: Int): ErrandDto = action(id, "payment-received", JSONObject())

    fun courierStats(): ErrandCourierStatsDto {
        val json = request("GET", "/courier/stats")
        // A missing breakdown becomes an empty object, so the resulting map is empty.
        val breakdown = json.optJSONObject("breakdown") ?: JSONObject()
        // Each breakdown key must be an integer string: toInt throws NumberFormatException
        // otherwise, which fails the whole call.
        return ErrandCourierStatsDto(
            rating = json.optJSONObject("rating")?.let(::parseRating),
            breakdown = breakdown.keys().asSequence().associate { it.toInt() to breakdown.optInt(it) },
            completedCount = json.optInt("completed_count"),
            canceledCount = json.optInt("canceled_count"),
            earnedKopecks = json.optInt("earned_kopecks"),
            feeSpentTokens = json.optInt("fee_spent_tokens"),
            reviews = json.optJSONArray("reviews").objects().map {
                // authorName uses optString, so a missing author gives an empty string, while
                // comment, createdAt and publicCode give null.
                ErrandCourierReviewDto(
                    id = it.optInt("id"), rating = it.optInt("rating"), comment = it.str("comment"),
                    createdAt = it.str("created_at"), publicCode = it.str("public_code"),
                    authorName = it.optString("author_name"),
                )
            },
        )
    }

    /** One GPS point of the courier while the errand is tracked. */
    fun sendLocation(id: Int, p: ErrandLocationPayload) {
        // The response body is discarded; only a non-2xx status surfaces, as the exception from
        // request.
        request(
            "POST", "/$id/location",
            JSONObject().put("lat", p.lat).put("lng", p.lng).put("accuracy_m", p.accuracyM).put("speed_mps", p.speedMps)
                .put("bearing_deg", p.bearingDeg).put("battery_percent", p.batteryPercent).put("recorded_at", p.recordedAt),
        )
    }

    /* ----- chat and live location ----- */

    /** The courier's last point, or null while none has been sent. */
    fun location(id: Int): ErrandCourierLocationDto? = request("GET", "/$id/location").optJSONObject("location")?.let {
        // A missing lat or lng becomes NaN, while the target coordinates become null when missing
        // or non-finite. isNull also treats a missing key as null, so the distance is null in both
        // cases.
        ErrandCourierLocationDto(
            lat = it.optDouble("lat"), lng = it.optDouble("lng"), recordedAt = it.str("recorded_at"),
            targetLat = it.dbl("target_lat"), targetLng = it.dbl("target_lng"),
            distanceToTargetM = if (it.isNull("distance_to_target_m")) null else it.optInt("distance_to_target_m"),
        )
    }

    fun courierLocation(id: Int): ErrandCourierLocationDto? = location(id)

    fun chat(id: Int): ErrandChatDto = parseChat(request("GET", "/$id/chat"))

    fun sendMessage(id: Int, text: String): ErrandChatDto = send(id, text)

    /** [file] is the key [uploadChatPhoto] gave. */
    fun send(id: Int, text: String, file: String? = null): ErrandChatDto =
        parseChat(request("POST", "/$id/chat", JSONObject().put("text", text).put("file", file)))

    /** Stores the photo for the errand's chat and returns its file key. */
    fun uploadChatPhoto(id: Int, fileName: String, mimeType: String, bytes: ByteArray): String {
        // Form encoding keeps characters such as & or spaces from breaking the query string; a
        // space becomes +.
        val name = URLEncoder.encode(fileName, "UTF-8")
        // Sends the raw bytes with the given MIME type instead of JSON. getString throws
        // JSONException when the answer has no file key.
        return request("POST", "/$id/chat/photo?file_name=$name", bytes = bytes, contentType = mimeType).getString("file")
    }

    fun sendPhoto(app: Application, id: Int, uri: Uri, caption: String): ErrandChatDto {
        // Makes two requests: the compressed image is always uploaded under a fixed JPEG name and
        // type, and then sent as a message. If the second request fails, the upload stays without
        // a message.
        val file = uploadChatPhoto(id, "errand_photo.jpg", "image/jpeg", ImageUploadUtils.compressForUpload(app, uri))
        return send(id, caption, file)
    }

    fun markRead(id: Int, lastId: Int) {
        // The answer is ignored; only a failure status raises.
        request("POST", "/$id/chat/read", JSONObject().put("last_id", lastId))
    }

    /* ----- transport and parsing ----- */

    private fun action(id: Int, name: String, body: JSONObject): ErrandDto = parseErrand(request("POST", "/$id/$name", body))

    private fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        bytes: ByteArray? = null,
        contentType: String = "application/json; charset=UTF-8",
    ): JSONObject {
        // The path is appended as-is, so query strings built by callers pass through unchanged.
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            // The JSON Content-Type is set even on requests without a body.
            setRequestProperty("Content-Type", contentType)
            authAccessToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            authSessionCookie?.let { setRequestProperty("Cookie", it) }
        }
        // The finally block disconnects both after a normal return and after a thrown exception.
        return try {
            // Raw bytes take priority over a JSON body when both are given.
            val payload = bytes ?: body?.toString()?.toByteArray(StandardCharsets.UTF_8)
            if (payload != null) {
                // doOutput is set only when there is a payload, so GET requests without a body are
                // sent as plain GETs.
                connection.doOutput = true
                connection.outputStream.use { it.write(payload) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            // A failing status reads errorStream, which can be null; orEmpty then turns the body
            // into an empty string.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                // Every non-2xx answer is handed to AppUpdateGate.maybeTrigger with its status and
                // raw body before the exception is thrown.
                AppUpdateGate.maybeTrigger(status, raw)
                // Uses the server's message field when the body is a JSON object; otherwise, for
                // example a 502 with an HTML body, the exception reads "HTTP 502".
                val message = runCatching { JSONObject(raw).optString("message") }.getOrNull().orEmpty()
                throw IllegalStateException(message.ifBlank { "HTTP $status" })
            }
            // An empty 2xx body becomes an empty object, so callers get default values. A body
            // that is not a JSON object throws JSONException.
            JSONObject(raw.trim().ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    private fun parseConfig(json: JSONObject): ErrandConfigDto {
        // A missing tariff object leaves tariff null instead of filling in defaults.
        val t = json.optJSONObject("tariff")
        return ErrandConfigDto(
            available = json.optBoolean("available"),
            cityId = json.optInt("city_id"),
            cityName = json.optString("city_name"),
            timezone = json.optString("timezone", "Europe/Moscow"),
            tariff = t?.let {
                // enabled defaults to true. For the service area, opt returns the raw value: a
                // GeoJSON object is serialized back to text, and JSON null or a missing key
                // becomes null, which ErrandZoneGeometry.parse treats as no zone.
                ErrandTariffDto(
                    enabled = it.optBoolean("enabled", true),
                    feeTokens = it.optInt("fee_tokens"),
                    minRewardKopecks = it.optInt("min_reward_kopecks"),
                    maxRewardKopecks = it.optInt("max_reward_kopecks", Int.MAX_VALUE),
                    minLeadMinutes = it.optInt("min_lead_minutes"),
                    maxIntervalMinutes = it.optInt("max_interval_minutes", 120),
                    allowRewardIncrease = it.optBoolean("allow_reward_increase"),
                    prohibitedText = it.str("prohibited_text"),
                    // A settlement is offered when its tariff flag is on.
                    settlements = ErrandSettlement.entries.filter { s -> it.optBoolean(s.tariffFlag) },
                    serviceAreaGeoJson = it.opt("service_area_geojson")?.takeIf { v -> v != JSONObject.NULL }?.toString(),
                    allowChatAttachments = it.optBoolean("allow_chat_attachments"),
                )
            },
            reason = json.str("reason"),
        )
    }

    /**
     * A missing items array gives an empty list, and entries that are not objects are skipped.
     */
    private fun parseList(json: JSONObject): List<ErrandDto> = json.optJSONArray("items").objects().map(::parseErrand)

    /**
     * Required-looking fields never throw: optString gives an empty string, optInt gives 0 and
     * optDouble gives NaN. The str, int and dbl helpers give null instead. timeMode, category and
     * feeStatus have their own defaults.
     */
    private fun parseErrand(json: JSONObject): ErrandDto = ErrandDto(
        id = json.optInt("id"),
        publicCode = json.optString("public_code"),
        status = json.optString("status"),
        timeMode = json.optString("time_mode", "asap"),
        pickupWindowFrom = json.str("pickup_window_from"),
        pickupWindowTo = json.str("pickup_window_to"),
        pickupAddress = json.optString("pickup_address"),
        pickupLat = json.optDouble("pickup_lat"),
        pickupLng = json.optDouble("pickup_lng"),
        pickupInstructions = json.str("pickup_instructions"),
        pickupContact = ErrandContactDto(json.str("pickup_contact_name"), json.str("pickup_contact_phone")),
        dropoffAddress = json.optString("dropoff_address"),
        dropoffLat = json.optDouble("dropoff_lat"),
        dropoffLng = json.optDouble("dropoff_lng"),
        dropoffInstructions = json.str("dropoff_instructions"),
        dropoffContact = ErrandContactDto(json.str("dropoff_contact_name"), json.str("dropoff_contact_phone")),
        description = json.optString("description"),
        category = json.optString("category", ErrandCategory.OTHER.key),
        weightKg = json.int("approximate_weight_kg"),
        size = json.str("approximate_size"),
        trackingActive = json.optBoolean("tracking_active"),
        purchaseBudgetKopecks = json.int("purchase_budget_kopecks"),
        purchasePaidKopecks = json.int("purchase_paid_kopecks"),
        purchaseSettlement = json.str("purchase_settlement"),
        purchasePaymentSentAt = json.str("purchase_payment_sent_at"),
        purchasePaymentReceivedAt = json.str("purchase_payment_received_at"),
        courierPayment = json.optJSONObject("courier_payment")?.let {
            // sbpPhone is an empty string when missing; bankName is null.
            ErrandPaymentDetailsDto(sbpPhone = it.optString("sbp_phone"), bankName = it.str("bank_name"))
        },
        rewardKopecks = json.optInt("reward_kopecks"),
        feeTokens = json.int("fee_tokens"),
        feeStatus = json.optString("fee_status", "none"),
        cancelReason = json.str("cancel_reason"),
        acceptanceFeeTokens = json.optInt("acceptance_fee_tokens"),
        customer = json.optJSONObject("customer")?.let(::parsePerson),
        courier = json.optJSONObject("courier")?.let(::parsePerson),
        events = json.optJSONArray("events").objects().map {
            ErrandEventDto(
                type = it.optString("type"), fromStatus = it.str("from_status"), toStatus = it.str("to_status"),
                note = it.str("note"), createdAt = it.str("created_at"),
                previousKopecks = it.int("previous_kopecks"), newKopecks = it.int("new_kopecks"),
            )
        },
        disputes = json.optJSONArray("disputes").objects().map {
            // Positional arguments in the order id, status, reason, resolution, created_at.
            ErrandDisputeDto(it.optInt("id"), it.optString("status"), it.optString("reason"), it.str("resolution"), it.str("created_at"))
        },
        createdAt = json.str("created_at"),
        canReview = json.optBoolean("can_review"),
        myReview = json.optJSONObject("my_review")?.let(::parseReview),
        reviews = json.optJSONArray("reviews").objects().map(::parseReview),
        linePriorityUntil = json.str("line_priority_until"),
        feeMode = json.str("fee_mode"),
        views = json.optJSONObject("views")?.let {
            // A missing views object leaves views null instead of zero counts.
            ErrandViewsDto(it.optInt("couriers"), it.optInt("opens"), it.optBoolean("suggest_reward_increase"))
        },
    )

    private fun parsePerson(json: JSONObject) = ErrandPersonDto(
        id = json.optInt("id"),
        name = json.optString("name"),
        phone = json.str("phone"),
        rating = json.optJSONObject("rating")?.let(::parseRating),
    )

    /**
     * avg is null when missing, JSON null or non-finite, while count falls back to 0.
     */
    private fun parseRating(json: JSONObject) =
        ErrandRatingDto(avg = json.dbl("avg"), count = json.optInt("count"))

    private fun parseReview(json: JSONObject) = ErrandReviewDto(
        id = json.optInt("id"), role = json.optString("role"), rating = json.optInt("rating"),
        comment = json.str("comment"), authorUserId = json.optInt("author_user_id"), createdAt = json.str("created_at"),
    )

    private fun parseChat(json: JSONObject) = ErrandChatDto(
        closed = json.optBoolean("closed"),
        messages = json.optJSONArray("messages").objects().map {
            // isMine defaults to false, and text and photoUrl are null when missing or empty.
            ErrandMessageDto(
                id = it.optInt("id"), senderRole = it.optString("sender_role"), senderName = it.str("sender_name"),
                isMine = it.optBoolean("is_mine"), text = it.str("text"), photoUrl = it.str("photo_url"),
                createdAt = it.str("created_at"),
            )
        },
    )

    /**
     * A null array gives an empty list, and non-object elements are dropped rather than failing
     * the parse.
     */
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
    /**
     * JSON null, a missing key and an empty string all map to null. Numbers and booleans come back
     * as their text form.
     */
    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }
    /**
     * isNull is also true for a missing key, so an absent value is null, while a present
     * non-numeric value becomes 0.
     */
    private fun JSONObject.int(key: String): Int? = if (isNull(key)) null else optInt(key)
    /**
     * NaN and infinite values are filtered to null, as well as missing ones.
     */
    private fun JSONObject.dbl(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { it.isFinite() }
}


/**
 * Each parser is tried only after the previous one threw. Text without an offset is read as UTC,
 * and anything no parser accepts returns null.
 */
internal fun parseIsoMs(raw: String): Long? =
    runCatching { Instant.parse(raw).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
