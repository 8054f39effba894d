/*
 * Each backend endpoint gets one method that builds a path, a query string or a JSON body and
 * passes it through get, send or upload to request. The JSON reply is then mapped to a DTO by a
 * private parse function. request sets timeouts and the app headers, writes the payload and reads
 * the body. For a 2xx reply it returns an object, wraps a bare array under "items", and turns an
 * empty or non-JSON body into an empty object. Parsers read every field through the JSONObject
 * helpers near the end, so a missing or JSON-null key becomes null, "", 0 or false instead of
 * throwing. The object keeps no mutable state between calls.
 */
package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import com.selnenix.vl.courier.request_detail.parseCustomerDeliveryView

/**
 * Client of the courier backend (worker cabinet, customer requests, dispatch, moderation and the
 * partner cabinet). Each call does blocking network I/O through `HttpURLConnection`, so on Android
 * it must run off the main thread. The user is sent in the `x-user-id` header. Non-2xx responses
 * throw `CourierMobileApiHttpException` carrying the parsed error body.
 */
object CourierMobileApi {
    /**
     * Every path below starts with "/", and request appends it to this value as is. So the base
     * has to include any path prefix and no trailing slash.
     */
    private val BASE_URL = BuildConfig.COURIER_API_BASE_URL
    /**
     * These app headers go on every request, together with the build's version name and version
     * code.
     */
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"
    /**
     * Applied separately to connecting and to each read of the reply, in milliseconds.
     */
    private const val NETWORK_TIMEOUT_MS = 8000

    // ── Courier profile and line ────────────────────────────────────

    /** Null when the user has no courier profile. [onRaw] gets the profile JSON as received. */
    fun fetchProfile(userId: Int, onRaw: ((JSONObject) -> Unit)? = null): CourierProfileDto? {
        // A reply without a "profile" object returns null before onRaw runs. This includes an
        // empty 2xx body, which request turns into {}.
        val raw = get("/profile", userId).optJSONObject("profile") ?: return null
        // onRaw sees the unparsed profile, including any keys parseProfile does not read.
        onRaw?.invoke(raw)
        return parseProfile(raw)
    }

    /** Fields left null are not changed; [deliveryZoneIds] replaces the zone selection. */
    fun upsertProfile(
        userId: Int,
        courierType: String?,
        transportType: String?,
        hasThermalBag: Boolean?,
        bicycleModel: String?,
        carBrand: String?,
        carModel: String?,
        carLicensePlate: String?,
        drivingExperienceYears: Int?,
        city: String?,
        serviceRadiusKm: Int?,
        maxWeightKg: Int?,
        commentForModerator: String?,
        deliveryZoneIds: List<Int>,
        currentDeliveryZoneIds: List<Int>? = null,
    ): CourierProfileDto = parseProfile(
        send(
            "PUT", "/profile", userId, body(
                "courier_type" to courierType, "transport_type" to transportType, "has_thermal_bag" to hasThermalBag,
                "bicycle_model" to bicycleModel, "car_brand" to carBrand, "car_model" to carModel,
                "car_license_plate" to carLicensePlate, "driving_experience_years" to drivingExperienceYears,
                "city" to city, "service_radius_km" to serviceRadiusKm, "max_weight_kg" to maxWeightKg,
                "comment_for_moderator" to commentForModerator, "delivery_zone_ids" to JSONArray(deliveryZoneIds),
                "current_delivery_zone_ids" to currentDeliveryZoneIds?.let(::JSONArray),
            ),
        ),
    )

    /**
     * Posts {"is_online": true} or false and returns the profile the server sends back.
     */
    fun setOnline(userId: Int, isOnline: Boolean): CourierProfileDto =
        parseProfile(send("POST", "/online", userId, body("is_online" to isOnline)))

    /** Zone id to its boundary GeoJSON, for the zones the courier may pick. */
    fun fetchZoneBoundaries(userId: Int): Map<Int, String> =
        get("/zones/boundaries", userId).objects("items").associate { it.optInt("id") to it.text("boundary_geojson").orEmpty() }

    /**
     * The whole reply is the timeline: missing lists become empty and missing numbers 0.
     */
    fun fetchLoadTimeline(userId: Int): CourierLoadTimelineDto = parseLoadTimeline(get("/load-timeline", userId))

    /** Sends the track points the line location service collected. */
    fun uploadLocationPoints(userId: Int, points: List<CourierLocationPointPayload>) {
        // Each point becomes one object. body drops null fields, so a point without speed, bearing
        // or battery simply has no such keys.
        val items = JSONArray()
        points.forEach { p ->
            items.put(body("lat" to p.lat, "lng" to p.lng, "accuracy_m" to p.accuracyM, "speed_mps" to p.speedMps,
                "bearing_deg" to p.bearingDeg, "battery_percent" to p.batteryPercent, "recorded_at" to p.recordedAt, "source" to p.source))
        }
        // Sent as {"points": [...]}, even for an empty list. The reply is read but not used, while
        // a non-2xx status still throws.
        send("POST", "/location", userId, JSONObject().put("points", items))
    }

    /**
     * A null phone or bank name leaves its key out of the body rather than sending JSON null.
     */
    fun updateSbpSettings(userId: Int, sbpPhone: String?, sbpBankName: String?): CourierProfileDto =
        parseProfile(send("PUT", "/settings/sbp", userId, body("sbp_phone" to sbpPhone, "sbp_bank_name" to sbpBankName)))

    /**
     * Follows the same omission rule for the four transport fields. The reply is parsed as the
     * full profile.
     */
    fun updateTransportSettings(userId: Int, bicycleModel: String?, carBrand: String?, carModel: String?, carLicensePlate: String?): CourierProfileDto =
        parseProfile(send("PUT", "/settings/transport", userId, body(
            "bicycle_model" to bicycleModel, "car_brand" to carBrand, "car_model" to carModel, "car_license_plate" to carLicensePlate,
        )))

    /**
     * Only the urgent-offline push flag is sent. parseProfile reads it back and treats a missing
     * value as true.
     */
    fun updateNotificationSettings(userId: Int, enabled: Boolean): CourierProfileDto =
        parseProfile(send("PUT", "/settings/notifications", userId, body("urgent_offline_push_enabled" to enabled)))

    /**
     * courier_type is sent as given; nothing here checks it against allowedCourierTypes.
     */
    fun changeCourierType(userId: Int, courierType: String): CourierProfileDto =
        parseProfile(send("PUT", "/settings/courier-type", userId, body("courier_type" to courierType)))

    // ── News, tasks, shifts, city chat ──────────────────────────────

    fun fetchCourierNews(userId: Int, limit: Int = 100, offset: Int = 0): CourierNewsPageDto =
        parseNewsPage(get("/news?limit=$limit&offset=$offset", userId))

    /**
     * newsId is an Int, so it goes into the path without encoding.
     */
    fun fetchCourierNewsById(userId: Int, newsId: Int): CourierNewsItemDto = parseNewsItem(get("/news/$newsId", userId))

    /**
     * A POST with an empty object body; the reply is parsed as a single news item.
     */
    fun markCourierNewsRead(userId: Int, newsId: Int): CourierNewsItemDto =
        parseNewsItem(send("POST", "/news/$newsId/read", userId, JSONObject()))

    /**
     * Goes through paged, so total and limit fall back to the item count when the reply omits
     * them.
     */
    fun fetchMyTasks(userId: Int, limit: Int = 100, offset: Int = 0): CourierPagedResult<CourierTaskDto> =
        paged(get("/tasks?limit=$limit&offset=$offset", userId), ::parseTask)

    fun fetchMyTaskById(userId: Int, taskId: Int): CourierTaskDto = parseTask(get("/tasks/$taskId", userId))

    /** [month] is "YYYY-MM"; null asks for the current month. */
    fun fetchMyShifts(userId: Int, month: String?, limit: Int = 200): CourierShiftPageDto =
        parseShiftPage(get("/shifts?limit=$limit" + month?.let { "&month=${enc(it)}" }.orEmpty(), userId))

    /** Rating, review breakdown, delivered count, payouts and the latest reviews of the courier. */
    fun fetchDeliveryStats(userId: Int): CourierDeliveryStatsDto = parseDeliveryStats(get("/stats", userId))

    /**
     * before_id is appended only when given. Limit 40 and beforeId 120 give
     * "/city-chat?limit=40&before_id=120", while null leaves only the limit.
     */
    fun fetchCityChat(userId: Int, limit: Int = 40, beforeId: Int? = null): CourierCityChatPageDto =
        parseCityChatPage(get("/city-chat?limit=$limit" + beforeId?.let { "&before_id=$it" }.orEmpty(), userId))

    /**
     * With photo null only "text" is sent. With an upload result, its URL is attached, plus its
     * mime and size when they are present.
     */
    fun sendCityChatMessage(userId: Int, text: String, photo: CourierCityChatPhotoUploadDto?): CourierCityChatMessageDto =
        parseCityChatMessage(send("POST", "/city-chat/messages", userId, body(
            "text" to text, "photo_url" to photo?.photoUrl, "photo_mime" to photo?.photoMime, "photo_size_bytes" to photo?.photoSizeBytes,
        )))

    /**
     * A multipart upload with no extra fields, only the "file" part. Its result has the type
     * sendCityChatMessage takes as photo.
     */
    fun uploadCityChatPhoto(userId: Int, fileName: String, mimeType: String, bytes: ByteArray): CourierCityChatPhotoUploadDto =
        parseCityChatPhotoUpload(upload("/city-chat/photos", userId, emptyMap(), fileName, mimeType, bytes))

    /**
     * The reply body is discarded, but a non-2xx status still throws.
     */
    fun markCityChatRead(userId: Int, lastMessageId: Int) {
        send("POST", "/city-chat/read", userId, body("last_message_id" to lastMessageId))
    }

    /**
     * Same pattern as markCityChatRead: is_typing is posted and the reply ignored.
     */
    fun updateCityChatTyping(userId: Int, isTyping: Boolean) {
        send("POST", "/city-chat/typing", userId, body("is_typing" to isTyping))
    }

    /**
     * Presence uses the same post-and-ignore pattern.
     */
    fun updateCityChatPresence(userId: Int, isOnline: Boolean) {
        send("POST", "/city-chat/presence", userId, body("is_online" to isOnline))
    }

    fun updateCityChatSettings(userId: Int, pushEnabled: Boolean): CourierCityChatSettingsDto =
        parseCityChatSettings(send("PUT", "/city-chat/settings", userId, body("push_enabled" to pushEnabled)))

    // ── Jobs and offers ─────────────────────────────────────────────

    /** [onRoot] gets the page JSON as received (its raw `items`). */
    fun fetchMyJobs(
        userId: Int,
        status: String = "all",
        limit: Int = 200,
        offset: Int = 0,
        onRoot: ((JSONObject) -> Unit)? = null,
    ): CourierPagedResult<CourierRequestSummaryDto> {
        // status is URL-encoded, and limit and offset go in as numbers; the defaults give
        // "/jobs?status=all&limit=200&offset=0".
        val json = get("/jobs?status=${enc(status)}&limit=$limit&offset=$offset", userId)
        // onRoot runs before parsing, so it sees each raw item in full, not only the fields
        // parseRequestSummary keeps.
        onRoot?.invoke(json)
        return paged(json, ::parseRequestSummary)
    }

    /** Null when the courier has no job in progress. */
    fun fetchCurrentJob(userId: Int, onRaw: ((JSONObject) -> Unit)? = null): CourierRequestDetailDto? {
        // The current job arrives wrapped under "job". When that key is absent or not an object,
        // the method returns null and onRaw is never called.
        val raw = get("/jobs/current", userId).optJSONObject("job") ?: return null
        onRaw?.invoke(raw)
        return parseRequestDetail(raw)
    }

    fun fetchJobById(userId: Int, requestId: Int, onRaw: ((JSONObject) -> Unit)? = null): CourierRequestDetailDto {
        // Unlike fetchCurrentJob, the reply itself is the job object and is not unwrapped.
        val raw = get("/jobs/$requestId", userId)
        onRaw?.invoke(raw)
        return parseRequestDetail(raw)
    }

    /**
     * Optional arguments left null are omitted, so a bare status change sends only {"status":
     * ...}. A NaN or infinite lat, lng or accuracy makes JSONObject.put throw before any request
     * is made.
     */
    fun updateJobStatus(
        userId: Int,
        jobId: Int,
        status: String,
        pickupNote: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        accuracyM: Double? = null,
        pickupProofToken: String? = null,
    ): CourierRequestDetailDto = parseRequestDetail(send("POST", "/jobs/$jobId/status", userId, body(
        "status" to status, "pickup_note" to pickupNote, "lat" to lat, "lng" to lng, "accuracy_m" to accuracyM,
        "pickup_proof_token" to pickupProofToken,
    )))

    /** The courier reports the cash the customer paid as handed over to the pickup point. */
    fun handOverCustomerCash(userId: Int, jobId: Int): CourierRequestDetailDto =
        parseRequestDetail(send("POST", "/jobs/$jobId/customer-payment/cash-handover", userId, JSONObject()))

    /**
     * The candidate list for transferJob; the page also carries the XP penalty value the server
     * reports for a transfer.
     */
    fun fetchTransferCandidates(userId: Int, requestId: Int): CourierTransferCandidatesPageDto =
        parseTransferCandidatesPage(get("/jobs/$requestId/transfer-candidates", userId))

    /**
     * to_user_id is the chosen candidate's user id; the reply is the job as the server returns it
     * after the call.
     */
    fun transferJob(userId: Int, requestId: Int, toUserId: Int): CourierRequestDetailDto =
        parseRequestDetail(send("POST", "/jobs/$requestId/transfer", userId, body("to_user_id" to toUserId)))

    /**
     * requestId keys the offer; the nested request, when present, is a full request detail.
     */
    fun fetchOfferByRequestId(userId: Int, requestId: Int): CourierOfferDetailDto = parseOfferDetail(get("/offers/$requestId", userId))

    /**
     * Accept and decline both post an empty object and return the offer as the server reports it
     * afterwards.
     */
    fun acceptOffer(userId: Int, requestId: Int): CourierOfferDetailDto =
        parseOfferDetail(send("POST", "/offers/$requestId/accept", userId, JSONObject()))

    fun declineOffer(userId: Int, requestId: Int): CourierOfferDetailDto =
        parseOfferDetail(send("POST", "/offers/$requestId/decline", userId, JSONObject()))

    /**
     * Paged like fetchMyTasks, with summaries parsed by parseRequestSummary.
     */
    fun fetchPlannedRequests(userId: Int, limit: Int = 100, offset: Int = 0): CourierPagedResult<CourierRequestSummaryDto> =
        paged(get("/planned-requests?limit=$limit&offset=$offset", userId), ::parseRequestSummary)

    fun fetchPlannedRequestById(userId: Int, requestId: Int): CourierRequestDetailDto =
        parseRequestDetail(get("/planned-requests/$requestId", userId))

    /**
     * Volunteering is a POST and withdrawing is a DELETE on the same path.
     */
    fun volunteerPlannedRequest(userId: Int, requestId: Int): CourierRequestDetailDto =
        parseRequestDetail(send("POST", "/planned-requests/$requestId/volunteer", userId, JSONObject()))

    /**
     * A null body means no payload is written, and doOutput stays unset for this DELETE.
     */
    fun withdrawPlannedRequestVolunteer(userId: Int, requestId: Int): CourierRequestDetailDto =
        parseRequestDetail(send("DELETE", "/planned-requests/$requestId/volunteer", userId, null))

    // ── Photo control and verification ──────────────────────────────

    fun fetchPhotoCheck(userId: Int): CourierPhotoCheckDto = parsePhotoCheck(get("/photo-check", userId))

    /**
     * The step is sent both as the "step" form field and as the file name, so step "front" uploads
     * "front.jpg" as image/jpeg. The reply is parsed as the whole photo check.
     */
    fun uploadPhotoCheckFile(userId: Int, checkId: Int, step: String, bytes: ByteArray): CourierPhotoCheckDto =
        parsePhotoCheck(upload("/photo-check/$checkId/files", userId, mapOf("step" to step), "$step.jpg", "image/jpeg", bytes))

    /**
     * An empty-object POST; the reply is parsed as the whole photo check, like the upload.
     */
    fun submitPhotoCheck(userId: Int, checkId: Int): CourierPhotoCheckDto =
        parsePhotoCheck(send("POST", "/photo-check/$checkId/submit", userId, JSONObject()))

    /**
     * Returns both the request, which may be null, and the service city name.
     */
    fun fetchMyVerification(userId: Int): CourierVerificationMeDto = parseVerificationMe(get("/verification/me", userId))

    /**
     * hasThermalBag and rulesAccepted are non-null, so they are sent on every save. Only the
     * request part of the reply is returned, and it is null when the reply has no "request"
     * object.
     */
    fun saveVerificationDraft(
        userId: Int,
        courierType: String?,
        courierTypeLabel: String? = null,
        transportType: String? = null,
        hasThermalBag: Boolean,
        bicycleModel: String?,
        carBrand: String?,
        carModel: String?,
        carLicensePlate: String?,
        drivingExperienceYears: Int?,
        serviceCityName: String?,
        serviceRadiusKm: Int?,
        maxWeightKg: Int?,
        commentForModerator: String?,
        rulesAccepted: Boolean,
    ): CourierVerificationRequestDto? = parseVerificationMe(send("PUT", "/verification/draft", userId, body(
        "courier_type" to courierType, "courier_type_label" to courierTypeLabel, "transport_type" to transportType,
        "has_thermal_bag" to hasThermalBag, "bicycle_model" to bicycleModel, "car_brand" to carBrand, "car_model" to carModel,
        "car_license_plate" to carLicensePlate, "driving_experience_years" to drivingExperienceYears,
        "service_city_name" to serviceCityName, "service_radius_km" to serviceRadiusKm, "max_weight_kg" to maxWeightKg,
        "comment_for_moderator" to commentForModerator, "rules_accepted" to rulesAccepted,
    ))).request

    /**
     * Submit and resubmit both return the whole verification state, not only the request.
     */
    fun submitVerification(userId: Int): CourierVerificationMeDto =
        parseVerificationMe(send("POST", "/verification/submit", userId, JSONObject()))

    fun resubmitVerification(userId: Int): CourierVerificationMeDto =
        parseVerificationMe(send("POST", "/verification/resubmit", userId, JSONObject()))

    /**
     * fileType travels as a form field beside the file. As with saveVerificationDraft, only the
     * request part is returned.
     */
    fun uploadVerificationFile(userId: Int, fileType: String, fileName: String, mediaType: String, bytes: ByteArray): CourierVerificationRequestDto? =
        parseVerificationMe(upload("/verification/files", userId, mapOf("file_type" to fileType), fileName, mediaType, bytes)).request

    /**
     * fileType is URL-encoded into the path ("id card" becomes "id+card"), and no body is sent.
     */
    fun deleteVerificationFile(userId: Int, fileType: String): CourierVerificationRequestDto? =
        parseVerificationMe(send("DELETE", "/verification/files/${enc(fileType)}", userId, null)).request

    fun fetchModerationAccess(userId: Int): CourierModeratorAccessDto = parseModeratorAccess(get("/moderation/access", userId))

    /**
     * status is encoded; limit and offset have no defaults here, so each caller picks the page.
     */
    fun fetchVerificationModerationQueue(userId: Int, status: String, limit: Int, offset: Int): CourierVerificationModerationQueueDto =
        parseVerificationModerationQueue(get("/moderation/verifications?status=${enc(status)}&limit=$limit&offset=$offset", userId))

    fun fetchVerificationModerationDetail(userId: Int, requestId: Int): CourierVerificationModerationItemDto =
        parseVerificationModerationItem(get("/moderation/verifications/$requestId", userId))

    /**
     * approve sends an empty object when comment is null, while needs-fix and reject always carry
     * a comment.
     */
    fun moderationApprove(userId: Int, requestId: Int, comment: String?): CourierVerificationModerationItemDto =
        moderationDecision(userId, requestId, "approve", body("comment" to comment))

    fun moderationNeedsFix(userId: Int, requestId: Int, comment: String): CourierVerificationModerationItemDto =
        moderationDecision(userId, requestId, "needs-fix", body("comment" to comment))

    /**
     * rejection_reason_code is omitted when null.
     */
    fun moderationReject(userId: Int, requestId: Int, comment: String, rejectionReasonCode: String?): CourierVerificationModerationItemDto =
        moderationDecision(userId, requestId, "reject", body("comment" to comment, "rejection_reason_code" to rejectionReasonCode))

    /**
     * The three decisions differ only in the action path segment and the body. Each reply is
     * parsed as one moderation item.
     */
    private fun moderationDecision(userId: Int, requestId: Int, action: String, payload: JSONObject) =
        parseVerificationModerationItem(send("POST", "/moderation/verifications/$requestId/$action", userId, payload))

    // ── Dispatch ────────────────────────────────────────────────────

    fun fetchDispatchSummary(userId: Int): CourierDispatchSummaryDto = parseDispatchSummary(get("/dispatch/summary", userId))

    /** [kind] is "planned" or "volunteers". */
    fun fetchDispatchRequests(userId: Int, kind: String): CourierDispatchRequestsPageDto =
        parseDispatchRequestsPage(get("/dispatch/requests?kind=${enc(kind)}", userId))

    /**
     * The reply wraps the request detail together with its volunteers and the can_assign flag.
     */
    fun fetchDispatchRequest(userId: Int, requestId: Int): CourierDispatchRequestDetailDto =
        parseDispatchRequestDetail(get("/dispatch/requests/$requestId", userId))

    /**
     * query is encoded even when empty ("query="), and show_all is sent as "true" or "false".
     * Non-object entries in items are skipped.
     */
    fun fetchDispatchCandidates(userId: Int, requestId: Int, query: String, showAll: Boolean): List<CourierDispatchCourierDto> =
        get("/dispatch/requests/$requestId/candidates?query=${enc(query)}&show_all=$showAll", userId).objects("items").map(::parseDispatchCourier)

    /**
     * courier_user_id is the candidate's courierUserId; the reply is the updated dispatch detail.
     */
    fun assignDispatchCourier(userId: Int, requestId: Int, courierUserId: Int): CourierDispatchRequestDetailDto =
        parseDispatchRequestDetail(send("POST", "/dispatch/requests/$requestId/assign", userId, body("courier_user_id" to courierUserId)))

    /**
     * The list is read from "items", whether the reply is an object with that key or a bare array
     * that request wraps.
     */
    fun fetchDispatchPhotoChecks(userId: Int): List<CourierPhotoCheckReviewDto> =
        get("/dispatch/photo-checks", userId).objects("items").map(::parsePhotoCheckReview)

    fun fetchDispatchPhotoCheck(userId: Int, checkId: Int): CourierPhotoCheckReviewDto =
        parsePhotoCheckReview(get("/dispatch/photo-checks/$checkId", userId))

    /**
     * Approve posts an empty object; reject carries the reason text in its body.
     */
    fun approveDispatchPhotoCheck(userId: Int, checkId: Int): CourierPhotoCheckReviewDto =
        parsePhotoCheckReview(send("POST", "/dispatch/photo-checks/$checkId/approve", userId, JSONObject()))

    fun rejectDispatchPhotoCheck(userId: Int, checkId: Int, reason: String): CourierPhotoCheckReviewDto =
        parsePhotoCheckReview(send("POST", "/dispatch/photo-checks/$checkId/reject", userId, body("reason" to reason)))

    // ── Customer: points and requests ───────────────────────────────

    fun fetchPoints(userId: Int): CourierPagedResult<CourierPointListItemDto> = paged(get("/points", userId), ::parsePointListItem)

    /**
     * pointId is an Int and goes into the path unencoded.
     */
    fun fetchPointById(userId: Int, pointId: Int): CourierPointDetailDto = parsePointDetail(get("/points/$pointId", userId))

    /**
     * query drops null arguments, so passing only scheduledFor gives "?scheduled_for=...". With
     * all three null the path ends in a bare "?".
     */
    fun fetchPointZones(
        userId: Int,
        pointId: Int,
        scheduledFor: String?,
        addressLat: Double? = null,
        addressLng: Double? = null,
    ): CourierPointZonesDto = parsePointZones(get("/points/$pointId/zones" + query(
        "scheduled_for" to scheduledFor, "lat" to addressLat, "lng" to addressLng,
    ), userId))

    /**
     * A shorter overload without coordinates. Named arguments route pickupPointId and
     * scheduledForIso into the full version, so lat and lng are never sent.
     */
    fun fetchPointZones(userId: Int, pickupPointId: Int, scheduledForIso: String?): CourierPointZonesDto =
        fetchPointZones(userId, pointId = pickupPointId, scheduledFor = scheduledForIso)

    /** The point's price by pickup time for the address, as the server sends it. */
    fun fetchPointPriceSchedule(userId: Int, pointId: Int, lat: Double, lng: Double, deliveryToDoor: Boolean): JSONObject =
        get("/points/$pointId/price-schedule" + query("lat" to lat, "lng" to lng, "to_door" to deliveryToDoor), userId)

    /** Checks that the point can deliver to the address at that time; the server's answer as sent. */
    fun preflightPoint(
        userId: Int,
        pointId: Int,
        scheduledFor: String,
        lat: Double,
        lng: Double,
        deliveryZoneId: Int?,
        deliveryToDoor: Boolean,
    ): JSONObject = send("POST", "/points/$pointId/preflight", userId, body(
        "scheduled_for" to scheduledFor, "delivery_lat" to lat, "delivery_lng" to lng,
        "delivery_zone_id" to deliveryZoneId, "delivery_to_door" to deliveryToDoor,
    ))

    /**
     * Main request builder. note, contactName and contactPhone go out as customer_comment,
     * recipient_name and recipient_phone. When clientRequestId is null, each call generates a new
     * random UUID, so two calls without an id carry different ids. recoverRequest looks a request
     * up by this same id later.
     */
    fun createRequest(
        userId: Int,
        pointId: Int,
        deliveryTo: String?,
        scheduledFor: String?,
        note: String?,
        contactName: String?,
        contactPhone: String?,
        clientDraftId: String?,
        deliveryZoneId: Int?,
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        clientRequestId: String? = null,
        clientPriceTokens: Int? = null,
        deliveryToDoor: Boolean = false,
        readyUntil: String? = null,
    ): CourierRequestDetailDto = parseRequestDetail(send("POST", "/requests", userId, body(
        "pickup_point_id" to pointId, "delivery_address" to deliveryTo, "scheduled_for" to scheduledFor,
        "ready_until" to readyUntil, "customer_comment" to note, "recipient_name" to contactName,
        "recipient_phone" to contactPhone, "client_draft_id" to clientDraftId, "delivery_zone_id" to deliveryZoneId,
        "delivery_lat" to deliveryLat, "delivery_lng" to deliveryLng,
        "client_request_id" to (clientRequestId ?: UUID.randomUUID().toString()),
        "client_price_tokens" to clientPriceTokens, "delivery_to_door" to deliveryToDoor,
    )))

    /**
     * Named-field overload that passes no draft id, no coordinates and no client request id. So a
     * fresh UUID is generated and delivery_to_door stays false.
     */
    fun createRequest(
        userId: Int,
        pointId: Int,
        deliveryAddress: String,
        scheduledFor: String?,
        readyUntil: String?,
        recipientName: String,
        recipientPhone: String,
        comment: String?,
        deliveryZoneId: Int?,
    ): CourierRequestDetailDto = createRequest(
        userId, pointId, deliveryAddress, scheduledFor, comment, recipientName, recipientPhone, null, deliveryZoneId,
        readyUntil = readyUntil,
    )

    /**
     * externalOfferPriceTokens is sent as client_price_tokens. clientRequestId passes through
     * unchanged, so a caller holding it can later call recoverRequest with the same value.
     */
    fun createRequest(
        userId: Int,
        pointId: Int,
        deliveryAddress: String?,
        scheduledFor: String?,
        readyUntil: String?,
        customerName: String?,
        customerPhone: String?,
        customerComment: String?,
        deliveryZoneId: Int?,
        deliveryLat: Double?,
        deliveryLng: Double?,
        clientRequestId: String?,
        externalOfferPriceTokens: Int?,
    ): CourierRequestDetailDto = createRequest(
        userId, pointId, deliveryAddress, scheduledFor, customerComment, customerName, customerPhone, null, deliveryZoneId,
        deliveryLat, deliveryLng, clientRequestId, externalOfferPriceTokens, readyUntil = readyUntil,
    )

    /**
     * Returns only the new request's id. confirmedPriceTokens becomes client_price_tokens, and the
     * client request id is always freshly generated because null is passed.
     */
    fun createCourierRequest(
        userId: Int,
        pointId: Int,
        scheduledFor: String?,
        deliveryLat: Double?,
        deliveryLng: Double?,
        deliveryZoneId: Int?,
        deliveryAddress: String,
        recipientName: String,
        recipientPhone: String,
        comment: String?,
        confirmedPriceTokens: Int?,
    ): Int = createRequest(
        userId, pointId, deliveryAddress, scheduledFor, comment, recipientName, recipientPhone, null, deliveryZoneId,
        deliveryLat, deliveryLng, null, clientPriceTokens = confirmedPriceTokens,
    ).id

    /** The id of the request created with [clientRequestId], or null when none was created. */
    fun recoverRequest(userId: Int, clientRequestId: String): Int? =
        get("/requests/recover?client_request_id=${enc(clientRequestId)}", userId).intOrNull("request_id")

    /**
     * No limit or offset is sent, so the paging values come from the reply or fall back to the
     * item count.
     */
    fun fetchMyRequests(userId: Int, status: String = "all"): CourierPagedResult<CourierRequestSummaryDto> =
        paged(get("/requests?status=${enc(status)}", userId), ::parseRequestSummary)

    /**
     * requestId goes into the path; the reply is a full request detail.
     */
    fun fetchRequestById(userId: Int, requestId: Int): CourierRequestDetailDto = parseRequestDetail(get("/requests/$requestId", userId))

    /**
     * A null reason sends an empty object.
     */
    fun cancelRequest(userId: Int, requestId: Int, reason: String?): CourierRequestDetailDto =
        parseRequestDetail(send("POST", "/requests/$requestId/cancel", userId, body("reason" to reason)))

    /**
     * Read from the reply root; missing flags default to false.
     */
    fun fetchPendingReview(userId: Int): CourierPendingReviewDto = parsePendingReview(get("/requests/pending-review", userId))

    /**
     * rating is sent as given; nothing here checks its range.
     */
    fun createRequestReview(userId: Int, requestId: Int, rating: Int, comment: String?): CourierRequestDetailDto =
        parseRequestDetail(send("POST", "/requests/$requestId/review", userId, body("rating" to rating, "comment" to comment)))

    /** The request the user is waiting for as a recipient; its `request_id` is 0 when there is none. */
    fun fetchRecipientCurrentRequest(userId: Int): CourierRecipientCurrentRequestDto =
        parseRecipientCurrentRequest(get("/requests/recipient-current", userId))

    /**
     * code is URL-encoded into the path, and courier is sent as "true" or "false".
     */
    fun fetchSmartOrder(userId: Int, code: String, courier: Boolean): SmartOrderDto =
        parseSmartOrder(get("/smart-orders/${enc(code)}?courier=$courier", userId))

    /**
     * number and version go in the body; code is encoded into the path as in fetchSmartOrder.
     */
    fun setSmartOrderNumber(userId: Int, code: String, number: String, version: Int): SmartOrderDto =
        parseSmartOrder(send("POST", "/smart-orders/${enc(code)}/number", userId, body("number" to number, "version" to version)))

    /** Tells the server a recipient opened the share link [token]; no user is known here. */
    fun reportShareLinkOpen(token: String) {
        // With userId null, request sets no x-user-id header. token is URL-encoded into the path
        // and the reply is ignored.
        send("POST", "/share-links/${enc(token)}/open", null, JSONObject())
    }

    // ── Chats about one request ─────────────────────────────────────

    fun fetchRequestChat(userId: Int, requestId: Int): CourierRequestChatDto = requestChat(userId, requestId, "chat")

    /**
     * The customer chat and the storefront chat have matching fetch, send and read calls that
     * differ only in the "chat" or "storefront-chat" path segment.
     */
    fun sendRequestChatMessage(userId: Int, requestId: Int, text: String): CourierRequestChatMessageDto =
        parseRequestChatMessage(send("POST", "/requests/$requestId/chat/messages", userId, body("text" to text)))

    /**
     * The reply is discarded; a non-2xx status still throws.
     */
    fun markRequestChatRead(userId: Int, requestId: Int, lastMessageId: Int) {
        send("POST", "/requests/$requestId/chat/read", userId, body("last_message_id" to lastMessageId))
    }

    fun fetchStorefrontRequestChat(userId: Int, requestId: Int): CourierRequestChatDto = requestChat(userId, requestId, "storefront-chat")

    fun sendStorefrontRequestChatMessage(userId: Int, requestId: Int, text: String): CourierRequestChatMessageDto =
        parseRequestChatMessage(send("POST", "/requests/$requestId/storefront-chat/messages", userId, body("text" to text)))

    fun markStorefrontRequestChatRead(userId: Int, requestId: Int, lastMessageId: Int) {
        send("POST", "/requests/$requestId/storefront-chat/read", userId, body("last_message_id" to lastMessageId))
    }

    /**
     * The reply is the whole chat, so the new recipientPhoneVisibleToCourier value can be read
     * straight from it.
     */
    fun setRecipientPhoneVisibility(userId: Int, requestId: Int, visible: Boolean): CourierRequestChatDto =
        parseRequestChat(send("PUT", "/requests/$requestId/recipient-phone-visibility", userId, body("visible" to visible)))

    /**
     * kind is inserted unencoded; its only callers pass the two fixed segments.
     */
    private fun requestChat(userId: Int, requestId: Int, kind: String) = parseRequestChat(get("/requests/$requestId/$kind", userId))

    // ── Masked calls about an order ─────────────────────────────────

    fun fetchOrderCallOptions(ref: OrderCallRef): OrderCallOptionsDto {
        // No user header is sent for order calls; the ref decides the query. A CourierRequest with
        // requestId 42 gives "/order-calls/options?ref_type=courier_request&ref_id=42".
        val json = get("/order-calls/options" + query(*refQuery(ref)), null)
        // Built inline: target falls back to "", and activeSession is parsed only when the reply
        // has that object.
        return OrderCallOptionsDto(
            available = json.optBoolean("available"),
            target = json.text("target").orEmpty(),
            reasonCode = json.text("reason_code"),
            activeSession = json.optJSONObject("active_session")?.let(::parseOrderCallSession),
        )
    }

    /**
     * The ref pairs are spread into the body ahead of target and idempotency_key, as in
     * {"ref_type":"food_order","ref_id":7,"target":...,"idempotency_key":...}.
     */
    fun startOrderCall(ref: OrderCallRef, target: String, idempotencyKey: String): OrderCallSessionDto =
        parseOrderCallSession(send("POST", "/order-calls", null, body(*refQuery(ref), "target" to target, "idempotency_key" to idempotencyKey)))

    /**
     * sessionId is a string and is URL-encoded into the path.
     */
    fun fetchOrderCallSession(sessionId: String): OrderCallSessionDto = parseOrderCallSession(get("/order-calls/${enc(sessionId)}", null))

    /**
     * Shared by the options query and the start body, so both describe the order with the same
     * ref_type and ref_id pair.
     */
    private fun refQuery(ref: OrderCallRef): Array<Pair<String, Any?>> = when (ref) {
        is OrderCallRef.CourierRequest -> arrayOf("ref_type" to "courier_request", "ref_id" to ref.requestId)
        is OrderCallRef.FoodOrder -> arrayOf("ref_type" to "food_order", "ref_id" to ref.orderId)
    }

    // ── Partner cabinet ─────────────────────────────────────────────

    fun fetchPartnerCouriers(userId: Int): PartnerCouriersPageDto = parsePartnerCouriersPage(get("/partner/couriers", userId))

    /**
     * preset is always sent, and the text filters drop out when null. activeOnly is a non-null
     * Boolean, so it is always sent ("active_only=false"). Search text goes out as "q".
     */
    fun fetchPartnerDeliveries(
        userId: Int,
        preset: String,
        dateFrom: String?,
        dateTo: String?,
        limit: Int,
        offset: Int,
        query: String? = null,
        status: String? = null,
        activeOnly: Boolean = false,
    ): PartnerDeliveriesPageDto = parsePartnerDeliveriesPage(get("/partner/deliveries" + query(
        "preset" to preset, "date_from" to dateFrom, "date_to" to dateTo, "limit" to limit, "offset" to offset,
        "q" to query, "status" to status, "active_only" to activeOnly,
    ), userId))

    /**
     * limit and offset are required; the reply is parsed as a deliveries page with a summary.
     */
    fun fetchPartnerPlannedDeliveries(userId: Int, limit: Int, offset: Int): PartnerDeliveriesPageDto =
        parsePartnerDeliveriesPage(get("/partner/planned-deliveries?limit=$limit&offset=$offset", userId))

    /**
     * Same query pattern as fetchPartnerDeliveries, with status as an optional filter and no
     * search text.
     */
    fun fetchPartnerPoints(
        userId: Int,
        preset: String,
        status: String?,
        dateFrom: String?,
        dateTo: String?,
        limit: Int,
        offset: Int,
    ): PartnerPointsPageDto = parsePartnerPointsPage(get("/partner/points" + query(
        "preset" to preset, "status" to status, "date_from" to dateFrom, "date_to" to dateTo, "limit" to limit, "offset" to offset,
    ), userId))

    /**
     * pointId goes into the path; the reply is parsed as a deliveries page like the partner-wide
     * list.
     */
    fun fetchPartnerPointDeliveries(
        userId: Int,
        pointId: Int,
        preset: String,
        dateFrom: String?,
        dateTo: String?,
        limit: Int,
        offset: Int,
    ): PartnerDeliveriesPageDto = parsePartnerDeliveriesPage(get("/partner/points/$pointId/deliveries" + query(
        "preset" to preset, "date_from" to dateFrom, "date_to" to dateTo, "limit" to limit, "offset" to offset,
    ), userId))

    /**
     * The reply holds the service city, partner, three balance blocks and history, parsed in
     * parsePartnerDividends.
     */
    fun fetchPartnerDividends(userId: Int): PartnerDividendsDto = parsePartnerDividends(get("/partner/dividends", userId))

    /**
     * With both dates null the path becomes "/partner/finance?", because query always adds the "?"
     * prefix.
     */
    fun fetchPartnerFinanceDashboard(userId: Int, dateFrom: String?, dateTo: String?): PartnerFinanceDashboardDto =
        parsePartnerFinanceDashboard(get("/partner/finance" + query("date_from" to dateFrom, "date_to" to dateTo), userId))

    /**
     * The reply is parsed as couriers, points and a summary for the map.
     */
    fun fetchPartnerOnlineMap(userId: Int): PartnerOnlineMapDto = parsePartnerOnlineMap(get("/partner/online-map", userId))

    fun fetchPartnerTasks(userId: Int): PartnerTasksPageDto = parsePartnerTasksPage(get("/partner/tasks", userId))

    fun fetchPartnerTaskById(userId: Int, taskId: Int): PartnerTaskDto = parsePartnerTask(get("/partner/tasks/$taskId", userId))

    /**
     * Only a limit is sent; the page holds a single items list.
     */
    fun fetchPartnerUpdates(userId: Int, limit: Int): PartnerUpdatesPageDto =
        parsePartnerUpdatesPage(get("/partner/updates?limit=$limit", userId))

    // ── Parsing ─────────────────────────────────────────────────────

    fun parseRequestSummaryList(array: JSONArray): List<CourierRequestSummaryDto> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::parseRequestSummary) }

    /**
     * Builds a page from "items", where total and limit default to the number of parsed items and
     * offset to 0. A bare array reply of three jobs, once request wraps it, gives total 3, limit 3
     * and offset 0.
     */
    private fun <T> paged(json: JSONObject, parse: (JSONObject) -> T): CourierPagedResult<T> {
        // Non-object entries are skipped before parse, so the item count can be lower than the
        // array length.
        val items = json.objects("items").map(parse)
        return CourierPagedResult(items, json.optInt("total", items.size), json.optInt("limit", items.size), json.optInt("offset"))
    }

    /**
     * Parsed once for each entry of courier_type_options; type defaults to "" and missing_fields
     * to an empty list.
     */
    private fun parseTypeOption(json: JSONObject): CourierTypeOptionDto = CourierTypeOptionDto(
        type = json.text("type").orEmpty(),
        allowed = json.optBoolean("allowed"),
        ready = json.optBoolean("ready"),
        active = json.optBoolean("active"),
        missingFields = json.strings("missing_fields"),
    )

    /**
     * One zone of the profile; the same parser serves both the chosen and the available zone
     * lists.
     */
    private fun parseProfileZone(json: JSONObject): CourierProfileZoneDto = CourierProfileZoneDto(
        id = json.optInt("id"),
        title = json.text("title"),
        description = json.text("description"),
        serviceCityId = json.intOrNull("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        isSelected = json.optBoolean("is_selected"),
    )

    /**
     * The nested user record; every name part may be null independently.
     */
    private fun parseProfileUser(json: JSONObject): CourierProfileUserDto = CourierProfileUserDto(
        id = json.optInt("id"),
        phone = json.text("phone"),
        firstName = json.text("first_name"),
        lastName = json.text("last_name"),
        patronymic = json.text("patronymic"),
        fullName = json.text("full_name"),
        serviceCityId = json.intOrNull("service_city_id"),
        serviceCityName = json.text("service_city_name"),
    )

    /**
     * status defaults to "", timeLimitMinutes to 0 and serverClockOffsetMs to 0 when absent.
     */
    private fun parsePhotoCheck(json: JSONObject): CourierPhotoCheckDto = CourierPhotoCheckDto(
        status = json.text("status").orEmpty(),
        checkId = json.intOrNull("check_id"),
        trigger = json.text("trigger"),
        requiredSteps = json.strings("required_steps"),
        uploadedSteps = json.strings("uploaded_steps"),
        transportType = json.text("transport_type"),
        deadlineAt = json.text("deadline_at"),
        overdue = json.optBoolean("overdue"),
        submittedAt = json.text("submitted_at"),
        rejectReason = json.text("reject_reason"),
        lastPassedAt = json.text("last_passed_at"),
        timeLimitMinutes = json.optInt("time_limit_minutes"),
        isOnline = json.optBoolean("is_online"),
        serverClockOffsetMs = json.optLong("server_clock_offset_ms"),
    )

    /**
     * Public, so a profile object obtained elsewhere, such as the raw one handed to onRaw, can be
     * parsed with it. urgentOfflinePushEnabled is the only flag here that is true when absent or
     * null. Every other boolean defaults to false, and nested lists default to empty.
     */
    fun parseProfile(json: JSONObject): CourierProfileDto = CourierProfileDto(
        id = json.optInt("id"),
        userId = json.optInt("user_id"),
        status = json.text("status").orEmpty(),
        workMode = json.text("work_mode").orEmpty(),
        allowErrands = json.optBoolean("allow_errands"),
        urgentOfflinePushEnabled = json.optBoolean("urgent_offline_push_enabled", true),
        courierType = json.text("courier_type"),
        transportType = json.text("transport_type"),
        allowedCourierTypes = json.strings("allowed_courier_types"),
        courierTypeOptions = json.list("courier_type_options", ::parseTypeOption),
        canChangeCourierType = json.optBoolean("can_change_courier_type"),
        courierTypeChangeBlockReason = json.text("courier_type_change_block_reason"),
        sbpPhone = json.text("sbp_phone"),
        sbpBankName = json.text("sbp_bank_name"),
        hasThermalBag = json.optBoolean("has_thermal_bag"),
        bicycleModel = json.text("bicycle_model"),
        carBrand = json.text("car_brand"),
        carModel = json.text("car_model"),
        carLicensePlate = json.text("car_license_plate"),
        drivingExperienceYears = json.intOrNull("driving_experience_years"),
        city = json.text("city"),
        serviceRadiusKm = json.intOrNull("service_radius_km"),
        maxWeightKg = json.intOrNull("max_weight_kg"),
        isOnline = json.optBoolean("is_online"),
        lastOnlineAt = json.text("last_online_at"),
        currentShiftRewardTokens = json.optInt("current_shift_reward_tokens"),
        currentShiftJobsCompleted = json.optInt("current_shift_jobs_completed"),
        ratingAvg = json.doubleOrNull("rating_avg"),
        ratingCount = json.optInt("rating_count"),
        experiencePoints = json.optInt("experience_points"),
        commentForModerator = json.text("comment_for_moderator"),
        moderatorComment = json.text("moderator_comment"),
        approvedAt = json.text("approved_at"),
        approvedByUserId = json.intOrNull("approved_by_user_id"),
        approvedByName = json.text("approved_by_name"),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
        deliveryZones = json.list("delivery_zones", ::parseProfileZone),
        availableDeliveryZones = json.list("available_delivery_zones", ::parseProfileZone),
        user = json.optJSONObject("user")?.let(::parseProfileUser),
        photoCheck = json.optJSONObject("photo_check")?.let(::parsePhotoCheck),
    )

    /**
     * One step in a customer payment's history; the from and to statuses may be null, and the
     * amount is in kopecks as an Int.
     */
    private fun parseCustomerPaymentEvent(json: JSONObject): CourierCustomerPaymentEventDto = CourierCustomerPaymentEventDto(
        id = json.optInt("id"),
        actorRole = json.text("actor_role"),
        eventType = json.text("event_type"),
        fromStatus = json.text("from_status"),
        toStatus = json.text("to_status"),
        actualMethod = json.text("actual_method"),
        amountKopecks = json.optInt("amount_kopecks"),
        comment = json.text("comment"),
        createdAt = json.text("created_at"),
    )

    /**
     * The kopeck amount defaults to 0 when missing. Each timestamp stays null until the server
     * sends it, and events keeps the server's order.
     */
    private fun parseCustomerPayment(json: JSONObject): CourierCustomerPaymentDto = CourierCustomerPaymentDto(
        id = json.optInt("id"),
        expectedMethod = json.text("expected_method"),
        actualMethod = json.text("actual_method"),
        amountKopecks = json.optInt("amount_kopecks"),
        status = json.text("status"),
        collectionFailureComment = json.text("collection_failure_comment"),
        collectedAt = json.text("collected_at"),
        cashHandedOverAt = json.text("cash_handed_over_at"),
        cashReceivedAt = json.text("cash_received_at"),
        disputedAt = json.text("disputed_at"),
        disputeComment = json.text("dispute_comment"),
        events = json.list("events", ::parseCustomerPaymentEvent),
    )

    /**
     * Defaults are mixed: freeMinutes and the second counts stay null when absent, while the paid
     * counters default to 0 and arrivalDistanceM to null.
     */
    private fun parsePickupWaiting(json: JSONObject): CourierPickupWaitingDto = CourierPickupWaitingDto(
        active = json.optBoolean("active"),
        startedAt = json.text("started_at"),
        freeUntil = json.text("free_until"),
        finishedAt = json.text("finished_at"),
        freeMinutes = json.intOrNull("free_minutes"),
        paidEnabled = json.optBoolean("paid_enabled"),
        paidTokensPerMinute = json.optInt("paid_tokens_per_minute"),
        paidMinutes = json.optInt("paid_minutes"),
        chargedTokens = json.optInt("charged_tokens"),
        chargedAt = json.text("charged_at"),
        confirmationMethod = json.text("confirmation_method"),
        arrivalDistanceM = json.doubleOrNull("arrival_distance_m"),
        locationSuspicious = json.optBoolean("location_suspicious"),
        scheduledAt = json.text("scheduled_at"),
        actualSeconds = json.intOrNull("actual_seconds"),
        beforePlannedSeconds = json.intOrNull("before_planned_seconds"),
        afterPlannedSeconds = json.intOrNull("after_planned_seconds"),
    )

    /**
     * openTime and closeTime are kept as the server's strings.
     */
    private fun parseWorkingHours(json: JSONObject): CourierWorkingHoursDto = CourierWorkingHoursDto(
        dayOfWeek = json.optInt("day_of_week"),
        isClosed = json.optBoolean("is_closed"),
        openTime = json.text("open_time"),
        closeTime = json.text("close_time"),
    )

    /**
     * Full point record: coordinates are nullable, the current price is null when the server sends
     * none, and minLeadMinutes defaults to 0.
     */
    private fun parsePointDetail(json: JSONObject): CourierPointDetailDto = CourierPointDetailDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        city = json.text("city"),
        serviceCityId = json.intOrNull("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        serviceCityTimezone = json.text("service_city_timezone"),
        address = json.text("address").orEmpty(),
        lat = json.doubleOrNull("lat"),
        lng = json.doubleOrNull("lng"),
        description = json.text("description"),
        rulesText = json.text("rules_text"),
        workingHours = json.list("working_hours", ::parseWorkingHours),
        workingHoursShort = json.text("working_hours_short"),
        contactName = json.text("contact_name"),
        contactPhone = json.text("contact_phone"),
        imageUrl = json.text("image_url"),
        pickupInstructions = json.text("pickup_instructions"),
        isActive = json.optBoolean("is_active"),
        sortOrder = json.optInt("sort_order"),
        supportsCourierDispatch = json.optBoolean("supports_courier_dispatch"),
        supportsCustomerPickup = json.optBoolean("supports_customer_pickup"),
        minLeadMinutes = json.optInt("min_lead_minutes"),
        currentDeliveryPriceTokens = json.intOrNull("current_delivery_price_tokens"),
        isAvailable = json.optBoolean("is_available"),
        availabilityLabel = json.text("availability_label"),
        availabilityNote = json.text("availability_note"),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
        externalOrderEnabled = json.optBoolean("external_order_enabled"),
        externalOrderUrl = json.text("external_order_url"),
        externalOrderPreparationMinutes = json.intOrNull("external_order_preparation_minutes"),
        externalOrderButtonLabel = json.text("external_order_button_label"),
        externalOrderInstructions = json.text("external_order_instructions"),
        externalOrderPaymentNote = json.text("external_order_payment_note"),
    )

    /**
     * A shared shape for the creator, the customer and the accepted courier of a request.
     */
    private fun parseRequestPerson(json: JSONObject): CourierRequestPersonDto = CourierRequestPersonDto(
        id = json.optInt("id"),
        fullName = json.text("full_name"),
        phone = json.text("phone"),
    )

    /**
     * toStatus defaults to "", while fromStatus may stay null.
     */
    private fun parseRequestEvent(json: JSONObject): CourierRequestEventDto = CourierRequestEventDto(
        id = json.optInt("id"),
        fromStatus = json.text("from_status"),
        toStatus = json.text("to_status").orEmpty(),
        actorUserId = json.intOrNull("actor_user_id"),
        actorName = json.text("actor_name"),
        note = json.text("note"),
        createdAt = json.text("created_at"),
    )

    /**
     * Offer history inside a request detail; courierUserId defaults to 0 and status to "" when
     * missing.
     */
    private fun parseRequestOfferMeta(json: JSONObject): CourierRequestOfferMetaDto = CourierRequestOfferMetaDto(
        id = json.optInt("id"),
        courierUserId = json.optInt("courier_user_id"),
        status = json.text("status").orEmpty(),
        sentAt = json.text("sent_at"),
        viewedAt = json.text("viewed_at"),
        acceptedAt = json.text("accepted_at"),
        declinedAt = json.text("declined_at"),
        expiredAt = json.text("expired_at"),
        courierName = json.text("courier_name"),
        courierPhone = json.text("courier_phone"),
    )

    /**
     * rating defaults to 0 when absent; comment may be null.
     */
    private fun parseRequestReview(json: JSONObject): CourierRequestReviewDto = CourierRequestReviewDto(
        id = json.optInt("id"),
        rating = json.optInt("rating"),
        comment = json.text("comment"),
        createdAt = json.text("created_at"),
    )

    /**
     * url defaults to "", and both open counters default to 0.
     */
    private fun parseShareLinkStatus(json: JSONObject): CourierShareLinkStatusDto = CourierShareLinkStatusDto(
        url = json.text("url").orEmpty(),
        sentAt = json.text("sent_at"),
        sentBy = json.text("sent_by"),
        recipientOpenedAt = json.text("recipient_opened_at"),
        recipientOpenCount = json.optInt("recipient_open_count"),
        courierOpenCount = json.optInt("courier_open_count"),
        reviewRequestedAt = json.text("review_requested_at"),
    )

    /**
     * status and message default to ""; the remaining fields follow the usual null or false
     * defaults.
     */
    private fun parseRobotNotification(json: JSONObject): CourierRobotNotificationDto = CourierRobotNotificationDto(
        status = json.text("status").orEmpty(),
        attemptedAt = json.text("attempted_at"),
        finishedAt = json.text("finished_at"),
        answeredAt = json.text("answered_at"),
        playbackCompleted = json.optBoolean("playback_completed"),
        message = json.text("message").orEmpty(),
        actionRequired = json.optBoolean("action_required"),
    )

    /**
     * state and label default to "".
     */
    private fun parseAutoSmsItem(json: JSONObject): CourierAutoSmsItemDto = CourierAutoSmsItemDto(
        state = json.text("state").orEmpty(),
        label = json.text("label").orEmpty(),
        blocksManual = json.optBoolean("blocks_manual"),
        updatedAt = json.text("updated_at"),
    )

    /**
     * Either SMS item may be absent, leaving that field null.
     */
    private fun parseAutoSms(json: JSONObject): CourierAutoSmsDto = CourierAutoSmsDto(
        enabled = json.optBoolean("enabled"),
        onTheWay = json.optJSONObject("on_the_way")?.let(::parseAutoSmsItem),
        reviewRequest = json.optJSONObject("review_request")?.let(::parseAutoSmsItem),
    )

    /**
     * Public, and used here by the job, request, offer, planned-request and dispatch readers.
     * Nested objects are parsed only when present, so pickupPoint, creator, customer and the rest
     * stay null otherwise. doorDeliverySurchargeTokens comes from the key ending in "_snapshot".
     * deliveryView is delegated to parseCustomerDeliveryView.
     */
    fun parseRequestDetail(json: JSONObject): CourierRequestDetailDto = CourierRequestDetailDto(
        id = json.optInt("id"),
        publicCode = json.text("public_code").orEmpty(),
        creatorUserId = json.optInt("creator_user_id"),
        customerUserId = json.optInt("customer_user_id"),
        pickupPointId = json.optInt("pickup_point_id"),
        acceptedCourierUserId = json.intOrNull("accepted_courier_user_id"),
        status = json.text("status").orEmpty(),
        requiredCourierType = json.text("required_courier_type"),
        deliveryAddress = json.text("delivery_address").orEmpty(),
        deliveryLat = json.doubleOrNull("delivery_lat"),
        deliveryLng = json.doubleOrNull("delivery_lng"),
        scheduledFor = json.text("scheduled_for"),
        deliveryDeadlineAt = json.text("delivery_deadline_at"),
        deliveryToDoor = json.optBoolean("delivery_to_door"),
        doorDeliverySurchargeTokens = json.optInt("door_delivery_surcharge_tokens_snapshot"),
        chargedTokens = json.intOrNull("charged_tokens"),
        payoutPercentBps = json.intOrNull("payout_percent_bps"),
        courierRewardTokens = json.intOrNull("courier_reward_tokens"),
        platformFeeTokens = json.intOrNull("platform_fee_tokens"),
        paymentStatus = json.text("payment_status"),
        customerPayment = json.optJSONObject("customer_payment")?.let(::parseCustomerPayment),
        chargedAt = json.text("charged_at"),
        refundedTokens = json.intOrNull("refunded_tokens"),
        recipientName = json.text("recipient_name").orEmpty(),
        recipientPhone = json.text("recipient_phone").orEmpty(),
        customerComment = json.text("customer_comment"),
        operatorComment = json.text("operator_comment"),
        cancelReason = json.text("cancel_reason"),
        acceptedAt = json.text("accepted_at"),
        arrivedPickupAt = json.text("arrived_pickup_at"),
        pickupWaiting = json.optJSONObject("pickup_waiting")?.let(::parsePickupWaiting),
        pickedUpAt = json.text("picked_up_at"),
        deliveredAt = json.text("delivered_at"),
        canceledAt = json.text("canceled_at"),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
        pickupPoint = json.optJSONObject("pickup_point")?.let(::parsePointDetail),
        creator = json.optJSONObject("creator")?.let(::parseRequestPerson),
        customer = json.optJSONObject("customer")?.let(::parseRequestPerson),
        acceptedCourier = json.optJSONObject("accepted_courier")?.let(::parseRequestPerson),
        customerCancelFeePercent = json.intOrNull("customer_cancel_fee_percent"),
        customerCancelGracePeriodSec = json.intOrNull("customer_cancel_grace_period_sec"),
        canTransfer = json.optBoolean("can_transfer"),
        transferXpPenalty = json.optInt("transfer_xp_penalty"),
        events = json.list("events", ::parseRequestEvent),
        offers = json.list("offers", ::parseRequestOfferMeta),
        customerReview = json.optJSONObject("customer_review")?.let(::parseRequestReview),
        recipientShareLink = json.optJSONObject("recipient_share_link")?.let(::parseShareLinkStatus),
        deliveryMinutes = json.intOrNull("delivery_minutes"),
        deliveryOverdue = json.optBoolean("delivery_overdue"),
        canRequestReview = json.optBoolean("can_request_review"),
        myVolunteerStatus = json.text("my_volunteer_status"),
        containsEnergyDrinks18Plus = json.optBoolean("contains_energy_drinks_18_plus"),
        recipientAgeCheckStatus = json.text("recipient_age_check_status"),
        robotNotification = json.optJSONObject("robot_notification")?.let(::parseRobotNotification),
        autoSms = json.optJSONObject("auto_sms")?.let(::parseAutoSms),
        pickupEtaAt = json.text("pickup_eta_at"),
        deliveryView = json.optJSONObject("delivery_view")?.let(::parseCustomerDeliveryView),
    )

    /**
     * A lighter point record used in the points list and inside request summaries; it has no
     * working hours or contact fields.
     */
    private fun parsePointListItem(json: JSONObject): CourierPointListItemDto = CourierPointListItemDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        city = json.text("city"),
        serviceCityId = json.intOrNull("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        serviceCityTimezone = json.text("service_city_timezone"),
        address = json.text("address").orEmpty(),
        descriptionShort = json.text("description_short"),
        imageUrl = json.text("image_url"),
        workingHoursShort = json.text("working_hours_short"),
        minLeadMinutes = json.optInt("min_lead_minutes"),
        currentDeliveryPriceTokens = json.intOrNull("current_delivery_price_tokens"),
        isAvailable = json.optBoolean("is_available"),
        availabilityLabel = json.text("availability_label"),
        availabilityNote = json.text("availability_note"),
    )

    /**
     * List-row form of a request. pickupPoint is a list item rather than a full point, and amounts
     * such as netChargedTokens stay null when absent.
     */
    private fun parseRequestSummary(json: JSONObject): CourierRequestSummaryDto = CourierRequestSummaryDto(
        id = json.optInt("id"),
        publicCode = json.text("public_code").orEmpty(),
        status = json.text("status").orEmpty(),
        deliveryAddress = json.text("delivery_address").orEmpty(),
        deliveryLat = json.doubleOrNull("delivery_lat"),
        deliveryLng = json.doubleOrNull("delivery_lng"),
        scheduledFor = json.text("scheduled_for"),
        deliveryDeadlineAt = json.text("delivery_deadline_at"),
        deliveryToDoor = json.optBoolean("delivery_to_door"),
        doorDeliverySurchargeTokens = json.optInt("door_delivery_surcharge_tokens_snapshot"),
        chargedTokens = json.intOrNull("charged_tokens"),
        refundedTokens = json.intOrNull("refunded_tokens"),
        netChargedTokens = json.intOrNull("net_charged_tokens"),
        deliveryZoneId = json.intOrNull("delivery_zone_id"),
        basePriceTokensSnapshot = json.intOrNull("base_price_tokens_snapshot"),
        zonePriceTokensSnapshot = json.intOrNull("zone_price_tokens_snapshot"),
        payoutPercentBps = json.intOrNull("payout_percent_bps"),
        courierRewardTokens = json.intOrNull("courier_reward_tokens"),
        platformFeeTokens = json.intOrNull("platform_fee_tokens"),
        paymentStatus = json.text("payment_status"),
        customerPayment = json.optJSONObject("customer_payment")?.let(::parseCustomerPayment),
        recipientName = json.text("recipient_name").orEmpty(),
        recipientPhone = json.text("recipient_phone").orEmpty(),
        customerComment = json.text("customer_comment"),
        acceptedCourierUserId = json.intOrNull("accepted_courier_user_id"),
        pickupPoint = json.optJSONObject("pickup_point")?.let(::parsePointListItem),
        acceptedCourier = json.optJSONObject("accepted_courier")?.let(::parseRequestPerson),
        customerCancelFeePercent = json.intOrNull("customer_cancel_fee_percent"),
        customerCancelGracePeriodSec = json.intOrNull("customer_cancel_grace_period_sec"),
        canTransfer = json.optBoolean("can_transfer"),
        transferXpPenalty = json.optInt("transfer_xp_penalty"),
        customerReviewRating = json.intOrNull("customer_review_rating"),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
        deliveryMinutes = json.intOrNull("delivery_minutes"),
        deliveryOverdue = json.optBoolean("delivery_overdue"),
        myVolunteerStatus = json.text("my_volunteer_status"),
        requiredCourierType = json.text("required_courier_type"),
        containsEnergyDrinks18Plus = json.optBoolean("contains_energy_drinks_18_plus"),
        robotNotification = json.optJSONObject("robot_notification")?.let(::parseRobotNotification),
        pickupWaiting = json.optJSONObject("pickup_waiting")?.let(::parsePickupWaiting),
        deliveredAt = json.text("delivered_at"),
        canceledAt = json.text("canceled_at"),
    )

    /**
     * breakdown goes through intMap, so {"5": 12, "4": 3} becomes {5=12, 4=3} and non-numeric keys
     * are dropped.
     */
    private fun parseDeliveryStats(json: JSONObject): CourierDeliveryStatsDto = CourierDeliveryStatsDto(
        ratingAvg = json.doubleOrNull("rating_avg"),
        ratingCount = json.optInt("rating_count"),
        breakdown = json.intMap("breakdown"),
        deliveredCount = json.optInt("delivered_count"),
        paidOutTokens = json.optInt("paid_out_tokens"),
        pendingPayoutTokens = json.optInt("pending_payout_tokens"),
        experiencePoints = json.optInt("experience_points"),
        reviews = json.objects("reviews").map {
            // The arguments are positional, so their order must match the CourierDeliveryReviewDto
            // constructor. A swap between two fields of the same type would still compile.
            CourierDeliveryReviewDto(it.optInt("id"), it.optInt("rating"), it.text("comment"), it.text("created_at"), it.intOrNull("request_id"), it.text("public_code"), it.text("author_name").orEmpty())
        },
    )

    /**
     * text defaults to "", so a photo-only message still has a string. The photo fields stay null
     * without a photo.
     */
    private fun parseCityChatMessage(json: JSONObject): CourierCityChatMessageDto = CourierCityChatMessageDto(
        id = json.optInt("id"),
        serviceCityId = json.optInt("service_city_id"),
        senderUserId = json.optInt("sender_user_id"),
        senderName = json.text("sender_name"),
        senderAvatarUrl = json.text("sender_avatar_url"),
        text = json.text("text").orEmpty(),
        photoUrl = json.text("photo_url"),
        photoMime = json.text("photo_mime"),
        photoSizeBytes = json.intOrNull("photo_size_bytes"),
        isMine = json.optBoolean("is_mine"),
        readByCount = json.optInt("read_by_count"),
        readByAll = json.optBoolean("read_by_all"),
        createdAt = json.text("created_at"),
    )

    /**
     * beforeId echoes the paging cursor, and lastMessageId and lastReadMessageId give the read
     * position. typingUserNames is a plain list of strings.
     */
    private fun parseCityChatPage(json: JSONObject): CourierCityChatPageDto = CourierCityChatPageDto(
        serviceCityId = json.optInt("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        participantCount = json.optInt("participant_count"),
        onlineCount = json.optInt("online_count"),
        typingUserNames = json.strings("typing_user_names"),
        unreadCount = json.optInt("unread_count"),
        lastMessageId = json.intOrNull("last_message_id"),
        lastReadMessageId = json.intOrNull("last_read_message_id"),
        pushEnabled = json.optBoolean("push_enabled"),
        total = json.optInt("total"),
        limit = json.optInt("limit"),
        beforeId = json.intOrNull("before_id"),
        messages = json.list("messages", ::parseCityChatMessage),
    )

    /**
     * photoUrl defaults to "" when the reply lacks it; mime and size stay null.
     */
    private fun parseCityChatPhotoUpload(json: JSONObject): CourierCityChatPhotoUploadDto = CourierCityChatPhotoUploadDto(
        photoUrl = json.text("photo_url").orEmpty(),
        photoMime = json.text("photo_mime"),
        photoSizeBytes = json.intOrNull("photo_size_bytes"),
    )

    /**
     * pushEnabled reflects what the server stored after updateCityChatSettings.
     */
    private fun parseCityChatSettings(json: JSONObject): CourierCityChatSettingsDto = CourierCityChatSettingsDto(
        serviceCityId = json.optInt("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        pushEnabled = json.optBoolean("push_enabled"),
        lastReadMessageId = json.intOrNull("last_read_message_id"),
    )

    /**
     * title, body and preview default to "", so a sparse item still renders text fields.
     */
    private fun parseNewsItem(json: JSONObject): CourierNewsItemDto = CourierNewsItemDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        body = json.text("body").orEmpty(),
        preview = json.text("preview").orEmpty(),
        imageUrl = json.text("image_url"),
        isRead = json.optBoolean("is_read"),
        readAt = json.text("read_at"),
        publishedAt = json.text("published_at"),
        createdAt = json.text("created_at"),
    )

    /**
     * total, unread, limit and offset default to 0 here, unlike paged, which falls back to the
     * item count.
     */
    private fun parseNewsPage(json: JSONObject): CourierNewsPageDto = CourierNewsPageDto(
        items = json.list("items", ::parseNewsItem),
        total = json.optInt("total"),
        unread = json.optInt("unread"),
        limit = json.optInt("limit"),
        offset = json.optInt("offset"),
    )

    /**
     * average uses optDouble with 0.0, so a missing or non-numeric value becomes 0.0 rather than
     * NaN.
     */
    private fun parseLoadTimelineItem(json: JSONObject): CourierLoadTimelineItemDto = CourierLoadTimelineItemDto(
        hourEnd = json.optInt("hour_end"),
        intervalStartHour = json.optInt("interval_start_hour"),
        intervalEndHour = json.optInt("interval_end_hour"),
        count = json.optInt("count"),
        average = json.optDouble("average", 0.0),
        roundedAverage = json.optInt("rounded_average"),
    )

    /**
     * maxAverage defaults to 0.0 in the same way, and items to an empty list.
     */
    private fun parseLoadTimeline(json: JSONObject): CourierLoadTimelineDto = CourierLoadTimelineDto(
        days = json.optInt("days"),
        dateFrom = json.text("date_from"),
        dateTo = json.text("date_to"),
        timezone = json.text("timezone"),
        serviceCityId = json.intOrNull("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        maxAverage = json.optDouble("max_average", 0.0),
        items = json.list("items", ::parseLoadTimelineItem),
    )

    /**
     * The offer's request is parsed as a full request detail when present.
     */
    private fun parseOfferDetail(json: JSONObject): CourierOfferDetailDto = CourierOfferDetailDto(
        requestId = json.optInt("request_id"),
        requestPublicCode = json.text("request_public_code"),
        courierUserId = json.optInt("courier_user_id"),
        offerBonusPercentBps = json.intOrNull("offer_bonus_percent_bps"),
        offerBaseRewardTokens = json.intOrNull("offer_base_reward_tokens"),
        offerRewardTokens = json.intOrNull("offer_reward_tokens"),
        status = json.text("status").orEmpty(),
        sentAt = json.text("sent_at"),
        viewedAt = json.text("viewed_at"),
        acceptedAt = json.text("accepted_at"),
        declinedAt = json.text("declined_at"),
        expiredAt = json.text("expired_at"),
        request = json.optJSONObject("request")?.let(::parseRequestDetail),
    )

    /**
     * rateRubPerCrystal defaults to 0.0, and the amounts default to 0.
     */
    private fun parseShiftPayoutPreview(json: JSONObject): CourierShiftPayoutPreviewDto = CourierShiftPayoutPreviewDto(
        canRequestPayout = json.optBoolean("can_request_payout"),
        unavailableReason = json.text("unavailable_reason"),
        crystalsAmount = json.optInt("crystals_amount"),
        amountRub = json.optInt("amount_rub"),
        rateRubPerCrystal = json.optDouble("rate_rub_per_crystal", 0.0),
        rateLabel = json.text("rate_label"),
        dialogMessage = json.text("dialog_message"),
    )

    /**
     * payoutStatus defaults to "", while durationSec and payoutFinancePayoutId stay null when
     * absent; the nested preview is parsed only when present.
     */
    private fun parseShift(json: JSONObject): CourierShiftDto = CourierShiftDto(
        id = json.optInt("id"),
        courierUserId = json.optInt("courier_user_id"),
        startedAt = json.text("started_at"),
        endedAt = json.text("ended_at"),
        durationSec = json.intOrNull("duration_sec"),
        isActive = json.optBoolean("is_active"),
        closeReason = json.text("close_reason"),
        payoutStatus = json.text("payout_status").orEmpty(),
        payoutBadge = json.text("payout_badge"),
        payoutFinancePayoutId = json.intOrNull("payout_finance_payout_id"),
        offersReceived = json.optInt("offers_received"),
        offersAccepted = json.optInt("offers_accepted"),
        offersDeclined = json.optInt("offers_declined"),
        jobsCompleted = json.optInt("jobs_completed"),
        jobsCanceled = json.optInt("jobs_canceled"),
        jobsInProgressOnClose = json.optInt("jobs_in_progress_on_close"),
        shiftRewardTokens = json.optInt("shift_reward_tokens"),
        canRequestPayout = json.optBoolean("can_request_payout"),
        payoutUnavailableReason = json.text("payout_unavailable_reason"),
        payoutPreview = json.optJSONObject("payout_preview")?.let(::parseShiftPayoutPreview),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
    )

    /**
     * Every total and count defaults to 0.
     */
    private fun parseShiftSummary(json: JSONObject): CourierShiftSummaryDto = CourierShiftSummaryDto(
        totalRewardTokens = json.optInt("total_reward_tokens"),
        unpaidRewardTokens = json.optInt("unpaid_reward_tokens"),
        paidRewardTokens = json.optInt("paid_reward_tokens"),
        onReviewRewardTokens = json.optInt("on_review_reward_tokens"),
        shiftsCount = json.optInt("shifts_count"),
        unpaidShiftsCount = json.optInt("unpaid_shifts_count"),
        paidShiftsCount = json.optInt("paid_shifts_count"),
        onReviewShiftsCount = json.optInt("on_review_shifts_count"),
    )

    /**
     * A missing summary is parsed from an empty object, so it yields a summary of zeros rather
     * than null.
     */
    private fun parseShiftPage(json: JSONObject): CourierShiftPageDto = CourierShiftPageDto(
        items = json.list("items", ::parseShift),
        total = json.optInt("total"),
        limit = json.optInt("limit"),
        offset = json.optInt("offset"),
        summary = parseShiftSummary(json.optJSONObject("summary") ?: JSONObject()),
    )

    /**
     * Shared by courier tasks and partner tasks for their reward tiers.
     */
    private fun parseTaskRewardTier(json: JSONObject): CourierTaskRewardTierDto = CourierTaskRewardTierDto(
        id = json.optInt("id"),
        thresholdValue = json.optInt("threshold_value"),
        rewardTokens = json.optInt("reward_tokens"),
        reached = json.optBoolean("reached"),
        status = json.text("status").orEmpty(),
        rewardedAt = json.text("rewarded_at"),
    )

    /**
     * id is read as text here, unlike most ids, so a numeric id arrives as its string form.
     */
    private fun parseTaskProgressEntry(json: JSONObject): CourierTaskProgressEntryDto = CourierTaskProgressEntryDto(
        id = json.text("id").orEmpty(),
        type = json.text("type").orEmpty(),
        occurredAt = json.text("occurred_at"),
        value = json.optInt("value"),
        requestId = json.intOrNull("request_id"),
        label = json.text("label").orEmpty(),
    )

    /**
     * The largest task record. Threshold fields such as minRating stay null when absent, while
     * counters such as courierCancellations default to 0. activeWeekdays turns non-numeric entries
     * into 0.
     */
    private fun parseTask(json: JSONObject): CourierTaskDto = CourierTaskDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        description = json.text("description"),
        startsAt = json.text("starts_at"),
        endsAt = json.text("ends_at"),
        timezone = json.text("timezone"),
        conditionType = json.text("condition_type").orEmpty(),
        conditionLabel = json.text("condition_label").orEmpty(),
        targetValue = json.optInt("target_value"),
        progressValue = json.optInt("progress_value"),
        progressLabel = json.text("progress_label").orEmpty(),
        progressPercent = json.optInt("progress_percent"),
        rewardTokens = json.optInt("reward_tokens"),
        rewardTiers = json.list("reward_tiers", ::parseTaskRewardTier),
        rewardedTokens = json.optInt("rewarded_tokens"),
        remainingValue = json.optInt("remaining_value"),
        activeWeekdays = json.ints("active_weekdays"),
        dailyStartMinute = json.intOrNull("daily_start_minute"),
        dailyEndMinute = json.intOrNull("daily_end_minute"),
        maxCourierCancellations = json.intOrNull("max_courier_cancellations"),
        courierCancellations = json.optInt("courier_cancellations"),
        minRating = json.doubleOrNull("min_rating"),
        minRatingCount = json.intOrNull("min_rating_count"),
        rating = json.doubleOrNull("rating"),
        ratingCount = json.optInt("rating_count"),
        minOnTimePercent = json.doubleOrNull("min_on_time_percent"),
        onTimePercent = json.doubleOrNull("on_time_percent"),
        onTimeSampleCount = json.optInt("on_time_sample_count"),
        minAcceptancePercent = json.doubleOrNull("min_acceptance_percent"),
        acceptancePercent = json.doubleOrNull("acceptance_percent"),
        offersReceived = json.optInt("offers_received"),
        qualityPassed = json.optBoolean("quality_passed"),
        rewardError = json.text("reward_error"),
        status = json.text("status").orEmpty(),
        completedAt = json.text("completed_at"),
        rewardedAt = json.text("rewarded_at"),
        serviceCityName = json.text("service_city_name"),
        progressEntries = json.list("progress_entries", ::parseTaskProgressEntry),
    )

    /**
     * Coordinates and preview price stay null when absent; sortOrder defaults to 0.
     */
    private fun parseDeliveryZone(json: JSONObject): CourierDeliveryZoneDto = CourierDeliveryZoneDto(
        id = json.optInt("id"),
        pointId = json.intOrNull("point_id"),
        title = json.text("title"),
        description = json.text("description"),
        tariffMode = json.text("tariff_mode"),
        isUniversal = json.optBoolean("is_universal"),
        isActive = json.optBoolean("is_active"),
        sortOrder = json.optInt("sort_order"),
        imageUrl = json.text("image_url"),
        boundaryGeoJson = json.text("boundary_geo_json"),
        previewPriceTokens = json.intOrNull("preview_price_tokens"),
        previewDistanceKm = json.doubleOrNull("preview_distance_km"),
        previewError = json.text("preview_error"),
        deliveryMinutes = json.intOrNull("delivery_minutes"),
        addressFit = json.text("address_fit"),
    )

    /**
     * zoneId and the text fields stay null when absent; the flags default to false.
     */
    private fun parseZoneResolution(json: JSONObject): CourierZoneResolutionDto = CourierZoneResolutionDto(
        zoneId = json.intOrNull("zone_id"),
        zoneTitle = json.text("zone_title"),
        pointAvailable = json.optBoolean("point_available"),
        outsideContours = json.optBoolean("outside_contours"),
        matchedBy = json.text("matched_by"),
        reason = json.text("reason"),
    )

    /**
     * resolvedZoneId and zoneResolution stay null when the server sends neither.
     */
    private fun parsePointZones(json: JSONObject): CourierPointZonesDto = CourierPointZonesDto(
        pointId = json.optInt("point_id"),
        basePriceTokens = json.optInt("base_price_tokens"),
        scheduledFor = json.text("scheduled_for"),
        serviceCityTimezone = json.text("service_city_timezone"),
        items = json.list("items", ::parseDeliveryZone),
        resolvedZoneId = json.intOrNull("resolved_zone_id"),
        zoneResolution = json.optJSONObject("zone_resolution")?.let(::parseZoneResolution),
    )

    /**
     * pendingReviewRequestId stays null when absent.
     */
    private fun parsePendingReview(json: JSONObject): CourierPendingReviewDto = CourierPendingReviewDto(
        hasPendingReview = json.optBoolean("has_pending_review"),
        pendingReviewRequestId = json.intOrNull("pending_review_request_id"),
        canCreateNewRequest = json.optBoolean("can_create_new_request"),
    )

    /**
     * senderRole, messageType and text default to "".
     */
    private fun parseRequestChatMessage(json: JSONObject): CourierRequestChatMessageDto = CourierRequestChatMessageDto(
        id = json.optInt("id"),
        senderUserId = json.optInt("sender_user_id"),
        senderRole = json.text("sender_role").orEmpty(),
        messageType = json.text("message_type").orEmpty(),
        text = json.text("text").orEmpty(),
        isMine = json.optBoolean("is_mine"),
        createdAt = json.text("created_at"),
    )

    /**
     * counterpartName and counterpartPhone may be null; messages keep the server's order.
     */
    private fun parseRequestChat(json: JSONObject): CourierRequestChatDto = CourierRequestChatDto(
        chatId = json.optInt("chat_id"),
        requestId = json.optInt("request_id"),
        requestStatus = json.text("request_status").orEmpty(),
        actorRole = json.text("actor_role").orEmpty(),
        isReadOnly = json.optBoolean("is_read_only"),
        canSend = json.optBoolean("can_send"),
        recipientPhoneVisibleToCourier = json.optBoolean("recipient_phone_visible_to_courier"),
        counterpartName = json.text("counterpart_name"),
        counterpartPhone = json.text("counterpart_phone"),
        lastReadMessageId = json.intOrNull("last_read_message_id"),
        unreadCount = json.optInt("unread_count"),
        lastMessageId = json.intOrNull("last_message_id"),
        messages = json.list("messages", ::parseRequestChatMessage),
    )

    /**
     * name defaults to "", and phone and courierType may be null.
     */
    private fun parseTransferCandidate(json: JSONObject): CourierTransferCandidateDto = CourierTransferCandidateDto(
        userId = json.optInt("user_id"),
        profileId = json.optInt("profile_id"),
        name = json.text("name").orEmpty(),
        phone = json.text("phone"),
        courierType = json.text("courier_type"),
        experiencePoints = json.optInt("experience_points"),
        activeRequestsCount = json.optInt("active_requests_count"),
    )

    /**
     * transferXpPenalty defaults to 0 when absent.
     */
    private fun parseTransferCandidatesPage(json: JSONObject): CourierTransferCandidatesPageDto = CourierTransferCandidatesPageDto(
        items = json.list("items", ::parseTransferCandidate),
        total = json.optInt("total"),
        transferXpPenalty = json.optInt("transfer_xp_penalty"),
    )

    private fun parseVerificationReviewer(json: JSONObject): CourierVerificationReviewerDto = CourierVerificationReviewerDto(
        id = json.optInt("id"),
        name = json.text("name"),
        phone = json.text("phone"),
    )

    /**
     * sizeBytes is a Long, unlike the Int photo sizes in the city chat.
     */
    private fun parseVerificationFile(json: JSONObject): CourierVerificationFileDto = CourierVerificationFileDto(
        id = json.optInt("id"),
        fileType = json.text("file_type").orEmpty(),
        fileUrl = json.text("file_url").orEmpty(),
        viewUrl = json.text("view_url"),
        moderationViewUrl = json.text("moderation_view_url"),
        mimeType = json.text("mime_type"),
        sizeBytes = json.optLong("size_bytes"),
        uploadedAt = json.text("uploaded_at"),
    )

    /**
     * action defaults to ""; the actor fields may be null.
     */
    private fun parseVerificationAudit(json: JSONObject): CourierVerificationAuditDto = CourierVerificationAuditDto(
        id = json.optInt("id"),
        action = json.text("action").orEmpty(),
        comment = json.text("comment"),
        createdAt = json.text("created_at"),
        actorUserId = json.intOrNull("actor_user_id"),
        actorName = json.text("actor_name"),
        actorPhone = json.text("actor_phone"),
    )

    /**
     * files and audit default to empty lists; reviewer is parsed only when present.
     */
    private fun parseVerificationRequest(json: JSONObject): CourierVerificationRequestDto = CourierVerificationRequestDto(
        id = json.optInt("id"),
        userId = json.optInt("user_id"),
        status = json.text("status").orEmpty(),
        courierType = json.text("courier_type"),
        transportType = json.text("transport_type"),
        hasThermalBag = json.optBoolean("has_thermal_bag"),
        bicycleModel = json.text("bicycle_model"),
        carBrand = json.text("car_brand"),
        carModel = json.text("car_model"),
        carLicensePlate = json.text("car_license_plate"),
        drivingExperienceYears = json.intOrNull("driving_experience_years"),
        city = json.text("city"),
        serviceCityTimezone = json.text("service_city_timezone"),
        serviceRadiusKm = json.intOrNull("service_radius_km"),
        maxWeightKg = json.intOrNull("max_weight_kg"),
        commentForModerator = json.text("comment_for_moderator"),
        rulesAcceptedAt = json.text("rules_accepted_at"),
        submittedAt = json.text("submitted_at"),
        reviewedAt = json.text("reviewed_at"),
        reviewedByUserId = json.intOrNull("reviewed_by_user_id"),
        moderatorComment = json.text("moderator_comment"),
        rejectionReasonCode = json.text("rejection_reason_code"),
        reviewer = json.optJSONObject("reviewer")?.let(::parseVerificationReviewer),
        files = json.list("files", ::parseVerificationFile),
        audit = json.list("audit", ::parseVerificationAudit),
    )

    /**
     * request is null when the reply has no "request" object. This is the null that the draft and
     * file calls return.
     */
    private fun parseVerificationMe(json: JSONObject): CourierVerificationMeDto = CourierVerificationMeDto(
        request = json.optJSONObject("request")?.let(::parseVerificationRequest),
        serviceCityName = json.text("service_city_name"),
    )

    /**
     * All fields except id may be null.
     */
    private fun parseVerificationModerationUser(json: JSONObject): CourierVerificationModerationUserDto = CourierVerificationModerationUserDto(
        id = json.optInt("id"),
        name = json.text("name"),
        phone = json.text("phone"),
        avatarUrl = json.text("avatar_url"),
    )

    /**
     * A missing request is parsed from an empty object, so this item never has a null request,
     * unlike parseVerificationMe.
     */
    private fun parseVerificationModerationItem(json: JSONObject): CourierVerificationModerationItemDto = CourierVerificationModerationItemDto(
        request = parseVerificationRequest(json.optJSONObject("request") ?: JSONObject()),
        user = json.optJSONObject("user")?.let(::parseVerificationModerationUser),
    )

    /**
     * total, limit and offset default to 0 rather than to the item count.
     */
    private fun parseVerificationModerationQueue(json: JSONObject): CourierVerificationModerationQueueDto = CourierVerificationModerationQueueDto(
        items = json.list("items", ::parseVerificationModerationItem),
        total = json.optInt("total"),
        limit = json.optInt("limit"),
        offset = json.optInt("offset"),
    )

    /**
     * Each permission flag defaults to false when absent.
     */
    private fun parseModeratorAccess(json: JSONObject): CourierModeratorAccessDto = CourierModeratorAccessDto(
        userId = json.optInt("user_id"),
        isModerator = json.optBoolean("is_moderator"),
        canApprove = json.optBoolean("can_approve"),
        isAdmin = json.optBoolean("is_admin"),
        canDispatch = json.optBoolean("can_dispatch"),
    )

    /**
     * Counts default to 0.
     */
    private fun parseDispatchSummary(json: JSONObject): CourierDispatchSummaryDto = CourierDispatchSummaryDto(
        volunteers = json.optInt("volunteers"),
        planned = json.optInt("planned"),
        photoChecks = json.optInt("photo_checks"),
    )

    /**
     * Uses the same empty-object fallback for the wrapped request summary.
     */
    private fun parseDispatchRequestItem(json: JSONObject): CourierDispatchRequestItemDto = CourierDispatchRequestItemDto(
        request = parseRequestSummary(json.optJSONObject("request") ?: JSONObject()),
        volunteersCount = json.optInt("volunteers_count"),
    )

    /**
     * total defaults to 0.
     */
    private fun parseDispatchRequestsPage(json: JSONObject): CourierDispatchRequestsPageDto = CourierDispatchRequestsPageDto(
        items = json.list("items", ::parseDispatchRequestItem),
        total = json.optInt("total"),
    )

    /**
     * workMode defaults to "", and the match flags default to false.
     */
    private fun parseDispatchCourier(json: JSONObject): CourierDispatchCourierDto = CourierDispatchCourierDto(
        courierUserId = json.optInt("courier_user_id"),
        name = json.text("name").orEmpty(),
        phone = json.text("phone"),
        courierType = json.text("courier_type"),
        isOnline = json.optBoolean("is_online"),
        workMode = json.text("work_mode").orEmpty(),
        activeJobsCount = json.optInt("active_jobs_count"),
        isVolunteer = json.optBoolean("is_volunteer"),
        zoneMatch = json.optBoolean("zone_match"),
        typeOk = json.optBoolean("type_ok"),
        createdAt = json.text("created_at"),
    )

    /**
     * request falls back to an empty object, and volunteers is empty when absent.
     */
    private fun parseDispatchRequestDetail(json: JSONObject): CourierDispatchRequestDetailDto = CourierDispatchRequestDetailDto(
        request = parseRequestDetail(json.optJSONObject("request") ?: JSONObject()),
        volunteers = json.list("volunteers", ::parseDispatchCourier),
        canAssign = json.optBoolean("can_assign"),
    )

    /**
     * step defaults to ""; viewUrl may be null.
     */
    private fun parsePhotoCheckFile(json: JSONObject): CourierPhotoCheckFileDto = CourierPhotoCheckFileDto(
        id = json.optInt("id"),
        step = json.text("step").orEmpty(),
        viewUrl = json.text("view_url"),
    )

    /**
     * status defaults to "".
     */
    private fun parsePhotoCheckHistory(json: JSONObject): CourierPhotoCheckHistoryDto = CourierPhotoCheckHistoryDto(
        id = json.optInt("id"),
        status = json.text("status").orEmpty(),
        submittedAt = json.text("submitted_at"),
        reviewedAt = json.text("reviewed_at"),
        rejectReason = json.text("reject_reason"),
    )

    /**
     * serviceCityTimezone defaults to "" here, where other parsers keep it nullable.
     */
    private fun parsePhotoCheckReview(json: JSONObject): CourierPhotoCheckReviewDto = CourierPhotoCheckReviewDto(
        id = json.optInt("id"),
        courierUserId = json.optInt("courier_user_id"),
        courierName = json.text("courier_name").orEmpty(),
        courierPhone = json.text("courier_phone"),
        status = json.text("status").orEmpty(),
        trigger = json.text("trigger").orEmpty(),
        transportType = json.text("transport_type"),
        requestedAt = json.text("requested_at"),
        submittedAt = json.text("submitted_at"),
        reviewedAt = json.text("reviewed_at"),
        reviewedByName = json.text("reviewed_by_name"),
        rejectReason = json.text("reject_reason"),
        serviceCityTimezone = json.text("service_city_timezone").orEmpty(),
        files = json.list("files", ::parsePhotoCheckFile),
        history = json.list("history", ::parsePhotoCheckHistory),
    )

    /**
     * status and deliveryAddress default to "", while publicCode and nearbyUntil may be null.
     */
    private fun parseRecipientCurrentRequest(json: JSONObject): CourierRecipientCurrentRequestDto = CourierRecipientCurrentRequestDto(
        requestId = json.optInt("request_id"),
        status = json.text("status").orEmpty(),
        pickupPointTitle = json.text("pickup_point_title"),
        deliveryAddress = json.text("delivery_address").orEmpty(),
        deliveryDeadlineAt = json.text("delivery_deadline_at"),
        serviceCityTimezone = json.text("service_city_timezone"),
        courierName = json.text("courier_name"),
        chatAvailable = json.optBoolean("chat_available"),
        unreadCount = json.optInt("unread_count"),
        recipientPhoneVisibleToCourier = json.optBoolean("recipient_phone_visible_to_courier"),
        publicCode = json.text("public_code"),
        isCustomer = json.optBoolean("is_customer"),
        nearbyUntil = json.text("nearby_until"),
    )

    /**
     * serviceRadiusKm and maxWeightKg are read as doubles here, while parseProfile reads them as
     * Int.
     */
    private fun parsePartnerCourier(json: JSONObject): PartnerCourierDto = PartnerCourierDto(
        id = json.optInt("id"),
        userId = json.optInt("user_id"),
        fullName = json.text("full_name").orEmpty(),
        phone = json.text("phone"),
        avatarUrl = json.text("avatar_url"),
        serviceCityName = json.text("service_city_name"),
        status = json.text("status"),
        workMode = json.text("work_mode"),
        maxActiveRequests = json.intOrNull("max_active_requests"),
        payoutPercentBps = json.intOrNull("payout_percent_bps"),
        courierType = json.text("courier_type"),
        transportType = json.text("transport_type"),
        hasThermalBag = json.optBoolean("has_thermal_bag"),
        bicycleModel = json.text("bicycle_model"),
        carBrand = json.text("car_brand"),
        carModel = json.text("car_model"),
        carLicensePlate = json.text("car_license_plate"),
        drivingExperienceYears = json.intOrNull("driving_experience_years"),
        city = json.text("city"),
        serviceRadiusKm = json.doubleOrNull("service_radius_km"),
        maxWeightKg = json.doubleOrNull("max_weight_kg"),
        isOnline = json.optBoolean("is_online"),
        lastOnlineAt = json.text("last_online_at"),
        balanceTokens = json.optInt("balance_tokens"),
        ratingAvg = json.doubleOrNull("rating_avg"),
        ratingCount = json.optInt("rating_count"),
        experiencePoints = json.optInt("experience_points"),
        approvedAt = json.text("approved_at"),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
    )

    /**
     * The online and offline counts default to 0.
     */
    private fun parsePartnerCouriersPage(json: JSONObject): PartnerCouriersPageDto = PartnerCouriersPageDto(
        items = json.list("items", ::parsePartnerCourier),
        total = json.optInt("total"),
        online = json.optInt("online"),
        offline = json.optInt("offline"),
    )

    /**
     * Every total defaults to 0.
     */
    private fun parsePartnerDeliveriesSummary(json: JSONObject): PartnerDeliveriesSummaryDto = PartnerDeliveriesSummaryDto(
        chargedTokensTotal = json.optInt("charged_tokens_total"),
        courierRewardTokensTotal = json.optInt("courier_reward_tokens_total"),
        platformFeeTokensTotal = json.optInt("platform_fee_tokens_total"),
    )

    /**
     * Delivery rows are ordinary request summaries, and summary falls back to zeros.
     */
    private fun parsePartnerDeliveriesPage(json: JSONObject): PartnerDeliveriesPageDto = PartnerDeliveriesPageDto(
        items = json.list("items", ::parseRequestSummary),
        total = json.optInt("total"),
        limit = json.optInt("limit"),
        offset = json.optInt("offset"),
        summary = parsePartnerDeliveriesSummary(json.optJSONObject("summary") ?: JSONObject()),
    )

    /**
     * name may be null.
     */
    private fun parsePartnerDividendServiceCity(json: JSONObject): PartnerDividendServiceCityDto = PartnerDividendServiceCityDto(
        id = json.optInt("id"),
        name = json.text("name"),
    )

    /**
     * Rouble amounts are Int values defaulting to 0, and lastPaidAt may be null.
     */
    private fun parsePartnerDividendProfile(json: JSONObject): PartnerDividendProfileDto = PartnerDividendProfileDto(
        userId = json.optInt("user_id"),
        fullName = json.text("full_name").orEmpty(),
        phone = json.text("phone"),
        percentBps = json.optInt("percent_bps"),
        isActive = json.optBoolean("is_active"),
        amountOwnSaldoRub = json.optInt("amount_own_saldo_rub"),
        amountSaldoWithDebtRub = json.optInt("amount_saldo_with_debt_rub"),
        paidTotalRub = json.optInt("paid_total_rub"),
        paidCount = json.optInt("paid_count"),
        lastPaidAt = json.text("last_paid_at"),
    )

    /**
     * Shared by the three balance blocks of the dividends reply; every amount defaults to 0 and
     * overPercentLimit to false.
     */
    private fun parsePartnerDividendTotals(json: JSONObject): PartnerDividendTotalsDto = PartnerDividendTotalsDto(
        bankBalanceRub = json.optInt("bank_balance_rub"),
        cashBalanceRub = json.optInt("cash_balance_rub"),
        realBalanceRub = json.optInt("real_balance_rub"),
        obligationsRub = json.optInt("obligations_rub"),
        courierUnpaidObligationsRub = json.optInt("courier_unpaid_obligations_rub"),
        courierTaskRewardOutstandingCrystals = json.optInt("courier_task_reward_outstanding_crystals"),
        courierTaskRewardOutstandingRub = json.optInt("courier_task_reward_outstanding_rub"),
        courierTaskRewardAccruedCrystals = json.optInt("courier_task_reward_accrued_crystals"),
        courierTaskRewardAccruedRub = json.optInt("courier_task_reward_accrued_rub"),
        companiesDebtRub = json.optInt("companies_debt_rub"),
        companyOwnSaldoRub = json.optInt("company_own_saldo_rub"),
        companySaldoWithDebtRub = json.optInt("company_saldo_with_debt_rub"),
        baseAmountRub = json.optInt("base_amount_rub"),
        totalPercentBps = json.optInt("total_percent_bps"),
        rawRecommendedAmountRub = json.optInt("raw_recommended_amount_rub"),
        recommendedAmountRub = json.optInt("recommended_amount_rub"),
        overPercentLimit = json.optBoolean("over_percent_limit"),
    )

    /**
     * name and accountType may be null.
     */
    private fun parsePartnerDividendAccount(json: JSONObject): PartnerDividendAccountDto = PartnerDividendAccountDto(
        id = json.optInt("id"),
        name = json.text("name"),
        accountType = json.text("account_type"),
    )

    /**
     * account is parsed only when present, and financeExpenseId may be null.
     */
    private fun parsePartnerDividendHistoryItem(json: JSONObject): PartnerDividendHistoryItemDto = PartnerDividendHistoryItemDto(
        id = json.optInt("id"),
        batchId = json.optInt("batch_id"),
        payoutDate = json.text("payout_date"),
        baseMode = json.text("base_mode"),
        batchPaidAmountRub = json.optInt("batch_paid_amount_rub"),
        amountRub = json.optInt("amount_rub"),
        percentBps = json.optInt("percent_bps"),
        financeExpenseId = json.intOrNull("finance_expense_id"),
        financeExpenseStatus = json.text("finance_expense_status"),
        account = json.optJSONObject("account")?.let(::parsePartnerDividendAccount),
        comment = json.text("comment"),
    )

    /**
     * totals, own_saldo and saldo_with_debt share one parser and each falls back to zeros. partner
     * likewise falls back to an empty profile.
     */
    private fun parsePartnerDividends(json: JSONObject): PartnerDividendsDto = PartnerDividendsDto(
        serviceCity = json.optJSONObject("service_city")?.let(::parsePartnerDividendServiceCity),
        partner = parsePartnerDividendProfile(json.optJSONObject("partner") ?: JSONObject()),
        totals = parsePartnerDividendTotals(json.optJSONObject("totals") ?: JSONObject()),
        ownSaldo = parsePartnerDividendTotals(json.optJSONObject("own_saldo") ?: JSONObject()),
        saldoWithDebt = parsePartnerDividendTotals(json.optJSONObject("saldo_with_debt") ?: JSONObject()),
        history = json.list("history", ::parsePartnerDividendHistoryItem),
    )

    /**
     * value defaults to 0, while both deltas stay null when the server omits them.
     */
    private fun parsePartnerFinanceMetric(json: JSONObject): PartnerFinanceMetricDto = PartnerFinanceMetricDto(
        value = json.optInt("value"),
        deltaAbs = json.intOrNull("delta_abs"),
        deltaPct = json.doubleOrNull("delta_pct"),
    )

    /**
     * day defaults to "".
     */
    private fun parsePartnerFinanceTrend(json: JSONObject): PartnerFinanceTrendDto = PartnerFinanceTrendDto(
        day = json.text("day").orEmpty(),
        incomingRub = json.optInt("incoming_rub"),
        outgoingRub = json.optInt("outgoing_rub"),
        netRub = json.optInt("net_rub"),
    )

    /**
     * level and title default to "", and hint may be null.
     */
    private fun parsePartnerFinanceAlert(json: JSONObject): PartnerFinanceAlertDto = PartnerFinanceAlertDto(
        level = json.text("level").orEmpty(),
        title = json.text("title").orEmpty(),
        hint = json.text("hint"),
    )

    /**
     * The three KPI blocks fall back to zero metrics with null deltas; trend and alerts default to
     * empty lists.
     */
    private fun parsePartnerFinanceDashboard(json: JSONObject): PartnerFinanceDashboardDto = PartnerFinanceDashboardDto(
        periodFrom = json.text("period_from"),
        periodTo = json.text("period_to"),
        incomingRub = json.optInt("incoming_rub"),
        outgoingRub = json.optInt("outgoing_rub"),
        netRub = json.optInt("net_rub"),
        bankRub = json.optInt("bank_rub"),
        cashRub = json.optInt("cash_rub"),
        pendingReceiptsCount = json.optInt("pending_receipts_count"),
        unpaidInvoicesCount = json.optInt("unpaid_invoices_count"),
        unpaidInvoicesAmountRub = json.optInt("unpaid_invoices_amount_rub"),
        crystalsTotal = json.optInt("crystals_total"),
        usersCrystalsTotal = json.optInt("users_crystals_total"),
        organizationsCrystalsTotal = json.optInt("organizations_crystals_total"),
        crystalsRubByBuyRate = json.optInt("crystals_rub_by_buy_rate"),
        companiesDebtCount = json.optInt("companies_debt_count"),
        companiesDebtCrystals = json.optInt("companies_debt_crystals"),
        companiesDebtRubBySellRate = json.optInt("companies_debt_rub_by_sell_rate"),
        obligationsRubBySellRate = json.optInt("obligations_rub_by_sell_rate"),
        courierUnpaidCrystalsTotal = json.optInt("courier_unpaid_crystals_total"),
        courierUnpaidObligationsRubBySellRate = json.optInt("courier_unpaid_obligations_rub_by_sell_rate"),
        courierTaskRewardOutstandingCrystals = json.optInt("courier_task_reward_outstanding_crystals"),
        courierTaskRewardOutstandingRubBySellRate = json.optInt("courier_task_reward_outstanding_rub_by_sell_rate"),
        courierTaskRewardAccruedCrystals = json.optInt("courier_task_reward_accrued_crystals"),
        courierTaskRewardAccruedRubBySellRate = json.optInt("courier_task_reward_accrued_rub_by_sell_rate"),
        companyOwnSaldoRub = json.optInt("company_own_saldo_rub"),
        companySaldoWithDebtRub = json.optInt("company_saldo_with_debt_rub"),
        incomingKpi = parsePartnerFinanceMetric(json.optJSONObject("incoming_kpi") ?: JSONObject()),
        outgoingKpi = parsePartnerFinanceMetric(json.optJSONObject("outgoing_kpi") ?: JSONObject()),
        netKpi = parsePartnerFinanceMetric(json.optJSONObject("net_kpi") ?: JSONObject()),
        taxRub = json.optInt("tax_rub"),
        bankFeeRub = json.optInt("bank_fee_rub"),
        payoutRub = json.optInt("payout_rub"),
        otherExpenseRub = json.optInt("other_expense_rub"),
        trend = json.list("trend", ::parsePartnerFinanceTrend),
        alerts = json.list("alerts", ::parsePartnerFinanceAlert),
    )

    /**
     * lat and lng default to 0.0 rather than null when absent.
     */
    private fun parsePartnerMapCourier(json: JSONObject): PartnerMapCourierDto = PartnerMapCourierDto(
        userId = json.optInt("user_id"),
        fullName = json.text("full_name").orEmpty(),
        avatarUrl = json.text("avatar_url"),
        courierType = json.text("courier_type"),
        serviceCityName = json.text("service_city_name"),
        lat = json.optDouble("lat", 0.0),
        lng = json.optDouble("lng", 0.0),
        batteryPercent = json.intOrNull("battery_percent"),
        activeRequestsCount = json.optInt("active_requests_count"),
        shiftRewardTokens = json.optInt("shift_reward_tokens"),
        recordedAt = json.text("recorded_at"),
    )

    /**
     * Uses the same 0.0 coordinate default.
     */
    private fun parsePartnerMapPoint(json: JSONObject): PartnerMapPointDto = PartnerMapPointDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        address = json.text("address"),
        serviceCityName = json.text("service_city_name"),
        lat = json.optDouble("lat", 0.0),
        lng = json.optDouble("lng", 0.0),
        activeRequestsCount = json.optInt("active_requests_count"),
        completedTodayCount = json.optInt("completed_today_count"),
        imageUrl = json.text("image_url"),
        isOpenNow = json.optBoolean("is_open_now"),
        scheduleStatusLabel = json.text("schedule_status_label"),
    )

    /**
     * Counts default to 0.
     */
    private fun parsePartnerMapSummary(json: JSONObject): PartnerMapSummaryDto = PartnerMapSummaryDto(
        couriersOnline = json.optInt("couriers_online"),
        pointsWithCoordinates = json.optInt("points_with_coordinates"),
        activeRequests = json.optInt("active_requests"),
    )

    /**
     * refreshAfterSeconds defaults to 0 when absent, and summary falls back to zeros.
     */
    private fun parsePartnerOnlineMap(json: JSONObject): PartnerOnlineMapDto = PartnerOnlineMapDto(
        generatedAt = json.text("generated_at"),
        refreshAfterSeconds = json.optInt("refresh_after_seconds"),
        couriers = json.list("couriers", ::parsePartnerMapCourier),
        points = json.list("points", ::parsePartnerMapPoint),
        summary = parsePartnerMapSummary(json.optJSONObject("summary") ?: JSONObject()),
    )

    /**
     * title defaults to "", and the token totals default to 0.
     */
    private fun parsePartnerPoint(json: JSONObject): PartnerPointDto = PartnerPointDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        pointTitle = json.text("point_title"),
        city = json.text("city"),
        address = json.text("address"),
        serviceCityName = json.text("service_city_name"),
        logoUrl = json.text("logo_url"),
        isActive = json.optBoolean("is_active"),
        isOpenNow = json.optBoolean("is_open_now"),
        isFreeCourierSource = json.optBoolean("is_free_courier_source"),
        scheduleStatusLabel = json.text("schedule_status_label"),
        deliveriesCount = json.optInt("deliveries_count"),
        chargedTokensTotal = json.optInt("charged_tokens_total"),
        courierRewardTokensTotal = json.optInt("courier_reward_tokens_total"),
        platformFeeTokensTotal = json.optInt("platform_fee_tokens_total"),
    )

    /**
     * Counts and totals default to 0.
     */
    private fun parsePartnerPointsSummary(json: JSONObject): PartnerPointsSummaryDto = PartnerPointsSummaryDto(
        pointsTotal = json.optInt("points_total"),
        openPoints = json.optInt("open_points"),
        closedPoints = json.optInt("closed_points"),
        deliveriesCount = json.optInt("deliveries_count"),
        chargedTokensTotal = json.optInt("charged_tokens_total"),
    )

    /**
     * summary falls back to zeros like the other page summaries.
     */
    private fun parsePartnerPointsPage(json: JSONObject): PartnerPointsPageDto = PartnerPointsPageDto(
        items = json.list("items", ::parsePartnerPoint),
        total = json.optInt("total"),
        limit = json.optInt("limit"),
        offset = json.optInt("offset"),
        summary = parsePartnerPointsSummary(json.optJSONObject("summary") ?: JSONObject()),
    )

    /**
     * Counts default to 0.
     */
    private fun parsePartnerTaskAchievements(json: JSONObject): PartnerTaskAchievementsDto = PartnerTaskAchievementsDto(
        completed = json.optInt("completed"),
        rewarded = json.optInt("rewarded"),
        active = json.optInt("active"),
        bestProgressPercent = json.optInt("best_progress_percent"),
    )

    /**
     * Counters default to 0, while rating and the percentages stay null when absent.
     */
    private fun parsePartnerTaskParticipant(json: JSONObject): PartnerTaskParticipantDto = PartnerTaskParticipantDto(
        id = json.optInt("id"),
        courierUserId = json.optInt("courier_user_id"),
        courierName = json.text("courier_name"),
        courierPhone = json.text("courier_phone"),
        status = json.text("status").orEmpty(),
        progressValue = json.optInt("progress_value"),
        progressPercent = json.optInt("progress_percent"),
        remainingValue = json.optInt("remaining_value"),
        completedAt = json.text("completed_at"),
        rewardedAt = json.text("rewarded_at"),
        rewardedTokens = json.optInt("rewarded_tokens"),
        courierCancellations = json.optInt("courier_cancellations"),
        rating = json.doubleOrNull("rating"),
        ratingCount = json.optInt("rating_count"),
        onTimePercent = json.doubleOrNull("on_time_percent"),
        onTimeSampleCount = json.optInt("on_time_sample_count"),
        acceptancePercent = json.doubleOrNull("acceptance_percent"),
        offersReceived = json.optInt("offers_received"),
        qualityPassed = json.optBoolean("quality_passed"),
        rewardError = json.text("reward_error"),
    )

    /**
     * budgetLimitTokens stays null when absent, while the other budget figures default to 0.
     * achievements falls back to zeros.
     */
    private fun parsePartnerTask(json: JSONObject): PartnerTaskDto = PartnerTaskDto(
        id = json.optInt("id"),
        serviceCityId = json.optInt("service_city_id"),
        serviceCityName = json.text("service_city_name"),
        title = json.text("title").orEmpty(),
        description = json.text("description"),
        startsAt = json.text("starts_at"),
        endsAt = json.text("ends_at"),
        timezone = json.text("timezone"),
        conditionType = json.text("condition_type").orEmpty(),
        conditionLabel = json.text("condition_label").orEmpty(),
        targetValue = json.optInt("target_value"),
        rewardTokens = json.optInt("reward_tokens"),
        rewardTiers = json.list("reward_tiers", ::parseTaskRewardTier),
        budgetLimitTokens = json.intOrNull("budget_limit_tokens"),
        budgetForecastTokens = json.optInt("budget_forecast_tokens"),
        budgetRewardedTokens = json.optInt("budget_rewarded_tokens"),
        budgetRemainingTokens = json.optInt("budget_remaining_tokens"),
        maxCourierCancellations = json.intOrNull("max_courier_cancellations"),
        minRating = json.doubleOrNull("min_rating"),
        minRatingCount = json.intOrNull("min_rating_count"),
        minOnTimePercent = json.doubleOrNull("min_on_time_percent"),
        minAcceptancePercent = json.doubleOrNull("min_acceptance_percent"),
        participantsTotal = json.optInt("participants_total"),
        participantsActive = json.optInt("participants_active"),
        participantsCompleted = json.optInt("participants_completed"),
        participantsRewarded = json.optInt("participants_rewarded"),
        avgProgressPercent = json.optInt("avg_progress_percent"),
        topProgressPercent = json.optInt("top_progress_percent"),
        achievements = parsePartnerTaskAchievements(json.optJSONObject("achievements") ?: JSONObject()),
        participants = json.list("participants", ::parsePartnerTaskParticipant),
    )

    /**
     * total, limit and offset default to 0.
     */
    private fun parsePartnerTasksPage(json: JSONObject): PartnerTasksPageDto = PartnerTasksPageDto(
        items = json.list("items", ::parsePartnerTask),
        total = json.optInt("total"),
        limit = json.optInt("limit"),
        offset = json.optInt("offset"),
    )

    /**
     * items is read as a list of strings; kind and status default to "".
     */
    private fun parsePartnerUpdateNews(json: JSONObject): PartnerUpdateNewsDto = PartnerUpdateNewsDto(
        id = json.optInt("id"),
        title = json.text("title").orEmpty(),
        androidVersion = json.text("android_version"),
        minAndroidVersion = json.text("min_android_version"),
        summary = json.text("summary"),
        body = json.text("body").orEmpty(),
        items = json.strings("items"),
        kind = json.text("kind").orEmpty(),
        status = json.text("status").orEmpty(),
        isPinned = json.optBoolean("is_pinned"),
        publishedAt = json.text("published_at"),
        createdAt = json.text("created_at"),
        updatedAt = json.text("updated_at"),
    )

    /**
     * Only the items list is read from the reply.
     */
    private fun parsePartnerUpdatesPage(json: JSONObject): PartnerUpdatesPageDto = PartnerUpdatesPageDto(
        items = json.list("items", ::parsePartnerUpdateNews),
    )

    /**
     * pollAfterMs stays null when absent, and sessionId, target and status default to "".
     */
    private fun parseOrderCallSession(json: JSONObject): OrderCallSessionDto = OrderCallSessionDto(
        sessionId = json.text("session_id").orEmpty(),
        requestId = json.optInt("request_id"),
        target = json.text("target").orEmpty(),
        status = json.text("status").orEmpty(),
        reasonCode = json.text("reason_code"),
        terminal = json.optBoolean("terminal"),
        pollAfterMs = json.longOrNull("poll_after_ms"),
    )


    /**
     * Null for a missing key or JSON null. Otherwise optString turns non-string values into text,
     * so {"code": 5} reads as "5" and an empty string stays "".
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
    /**
     * optInt coerces values: "12" gives 12 and 3.9 gives 3, but a non-numeric string gives 0, not
     * null.
     */
    private fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
    /**
     * Same rules as intOrNull, for longs.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)
    /**
     * optDouble gives NaN for a value that is not a number, so that case is mapped to null as
     * well.
     */
    private fun JSONObject.doubleOrNull(key: String): Double? = if (isNull(key)) null else optDouble(key).takeUnless { it.isNaN() }
    /**
     * A missing key or a non-array value gives an empty list; non-object entries are dropped.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> =
        optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()
    /**
     * Inherits the filtering of objects, so parse never receives a null.
     */
    private fun <T> JSONObject.list(key: String, parse: (JSONObject) -> T): List<T> = objects(key).map(parse)
    /**
     * Entries are converted with JSONArray.optString.
     */
    private fun JSONObject.strings(key: String): List<String> =
        optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()
    /**
     * Non-numeric entries become 0.
     */
    private fun JSONObject.ints(key: String): List<Int> =
        optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optInt(it) } }.orEmpty()
    /**
     * Keys that are not integers are dropped, and values go through optInt.
     */
    private fun JSONObject.intMap(key: String): Map<Int, Int> =
        optJSONObject(key)?.let { map -> map.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to map.optInt(k) } }.toMap() }.orEmpty()

    // ── HTTP ────────────────────────────────────────────────────────

    /** A JSON object of the pairs; null values are left out. */
    private fun body(vararg fields: Pair<String, Any?>): JSONObject =
        JSONObject().apply { fields.forEach { (key, value) -> if (value != null) put(key, value) } }

    /** A query string of the pairs; null values are left out. */
    private fun query(vararg fields: Pair<String, Any?>): String =
        fields.filter { it.second != null }.joinToString("&", prefix = "?") { (key, value) -> "$key=${enc(value.toString())}" }

    /**
     * Form encoding in UTF-8, so "a b/c" becomes "a+b%2Fc". It is used for query values and path
     * segments alike.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * A GET with no body.
     */
    private fun get(path: String, userId: Int?): JSONObject = send("GET", path, userId, null)

    /**
     * A null body means no payload; the JSON content type header is set either way.
     */
    private fun send(method: String, path: String, userId: Int?, body: JSONObject?): JSONObject =
        request(method, path, userId, "application/json; charset=UTF-8", body?.toString()?.toByteArray(StandardCharsets.UTF_8))

    /** A multipart/form-data POST with [fields] and one file part named "file". */
    private fun upload(path: String, userId: Int, fields: Map<String, String>, fileName: String, mimeType: String, bytes: ByteArray): JSONObject {
        // A fresh boundary per upload: a fixed prefix plus the 32 hex digits of a UUID with its
        // dashes removed.
        val boundary = "----selnenix" + UUID.randomUUID().toString().replace("-", "")
        val out = ByteArrayOutputStream()
        // Each header or value line ends with CRLF, as multipart bodies require.
        fun line(text: String) = out.write("$text\r\n".toByteArray(StandardCharsets.UTF_8))
        // One part per form field. For step=front this writes the delimiter, the disposition
        // header, a blank line and "front".
        fields.forEach { (name, value) ->
            line("--$boundary"); line("Content-Disposition: form-data; name=\"$name\""); line(""); line(value)
        }
        // The file part comes after the fields and is always named "file".
        line("--$boundary")
        line("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"")
        line("Content-Type: $mimeType")
        line("")
        // The file bytes are written raw, without any encoding.
        out.write(bytes)
        // The CRLF that ends the file data before the closing delimiter.
        line("")
        // The closing delimiter, marked by the trailing "--".
        line("--$boundary--")
        // The boundary in the Content-Type header must equal the one written into the body above.
        return request("POST", path, userId, "multipart/form-data; boundary=$boundary", out.toByteArray())
    }

    private fun request(method: String, path: String, userId: Int?, contentType: String, payload: ByteArray?): JSONObject {
        // openConnection does not connect yet. The connection opens when the payload is written or
        // the response code is read.
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection
        // finally disconnects on every path, including the HTTP exception thrown below and any I/O
        // error.
        return try {
            connection.requestMethod = method
            connection.connectTimeout = NETWORK_TIMEOUT_MS
            connection.readTimeout = NETWORK_TIMEOUT_MS
            // Skips any installed response cache for every call.
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            connection.setRequestProperty(MOBILE_VERSION_HEADER_NAME, BuildConfig.VERSION_NAME)
            connection.setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, BuildConfig.VERSION_CODE.toString())
            // A null or non-positive id sends no user header, which is how the share-link and
            // order-call requests go out.
            if (userId != null && userId > 0) connection.setRequestProperty("x-user-id", userId.toString())
            // doOutput must be set before the output stream is taken; a GET or a DELETE with no
            // body skips this.
            if (payload != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(payload) }
            }
            // Reading the status sends the request. A network failure surfaces here as an
            // IOException and propagates to the caller.
            val statusCode = connection.responseCode
            // For an error status the error stream is read, which may be null. Either way a
            // missing body becomes "" and surrounding whitespace is trimmed.
            val text = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty().trim()
            if (statusCode !in 200..299) {
                // AppUpdateGate receives the status and body of every failed call before the
                // exception is built.
                AppUpdateGate.maybeTrigger(statusCode, text)
                // The error body may not be JSON, in which case json is null.
                val json = runCatching { JSONObject(text) }.getOrNull()
                // The message is a non-blank "message", else "detail" as sent, else the raw body,
                // else "Request failed". {"detail":"Not found"} gives "Not found", and an empty
                // 502 body gives "Request failed".
                val message = json?.text("message")?.takeIf { it.isNotBlank() } ?: json?.text("detail") ?: text.ifBlank { "Request failed" }
                // Carries the status, the chosen message, the raw text and the parsed body, which
                // is null when the body was not JSON.
                throw CourierMobileApiHttpException(statusCode, message, text, json)
            }
            when {
                // A malformed object body throws JSONException here, and the caller sees it.
                text.startsWith("{") -> JSONObject(text)
                // A bare array is wrapped as {"items": [...]}, which paged and objects then read.
                text.startsWith("[") -> JSONObject().put("items", JSONArray(text))
                else -> JSONObject()
            }
        } finally {
            connection.disconnect()
        }
    }
}
