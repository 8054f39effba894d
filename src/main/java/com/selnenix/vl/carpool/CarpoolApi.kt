/*
 * Wraps the carpool server's HTTP API in blocking calls that return typed DTOs or raw JSONObject
 * responses. Each public method clamps its ids, paging values and text arguments, builds a URL
 * under one of two base paths, and sends it through requestJson, or through requestMultipart for
 * the single file upload. Both senders attach fixed app headers, the optional session cookie and
 * the x-user-id header from buildUserHeaders. A 2xx body is normalized into a JSONObject, which
 * the private parse functions turn into DTOs with defaults for missing or null fields; any other
 * status goes to AppUpdateGate.maybeTrigger and is then thrown as CarpoolApiHttpException. The
 * object keeps no mutable state, so calls are independent of one another, and each one blocks the
 * calling thread until a response arrives or a timeout fires.
 */
package com.selnenix.vl.carpool

import com.selnenix.vl.AppUpdateGate
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Holds only constants, so requests share no state; each request opens its own HttpURLConnection
 * and closes it in a finally block.
 */
object CarpoolApi {
    private const val BASE_URL = "https://carpool.example"
    /**
     * Base for feed, ride, request and response endpoints.
     */
    private const val BASE_CARPOOL_URL = "$BASE_URL/carpool"
    /**
     * Base for the moderation-access, verification and moderation-queue endpoints; those calls
     * also repeat user_id in the query string.
     */
    private const val BASE_MOBILE_CARPOOL_URL = "$BASE_URL/api/mobile/carpool"
    /**
     * Sent only when buildUserHeaders receives a positive id.
     */
    private const val USER_ID_HEADER_NAME = "x-user-id"
    /**
     * Both senders set this header and the two version headers on every request, before the
     * caller's extra headers.
     */
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"
    /**
     * Used for both connectTimeout and readTimeout, so a connect that stalls, or a read that waits
     * 8 seconds without data, ends the call with a timeout exception instead of returning.
     */
    private const val NETWORK_TIMEOUT_MS = 8_000

    /**
     * Makes one GET and splits the result into four lists. A missing array yields an empty list,
     * and non-object entries are dropped, so a list can be shorter than the server's array.
     */
    fun fetchFeed(sessionCookie: String?, userId: Long? = null): CarpoolFeedDto {
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/feed",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )

        // optJSONArray gives null when the key is absent or not an array; the empty fallback makes
        // the loop below run zero times instead of failing.
        val ridesTodayArray = payload.optJSONArray("rides_today") ?: JSONArray()
        val ridesTomorrowArray = payload.optJSONArray("rides_tomorrow") ?: JSONArray()
        val requestsTodayArray = payload.optJSONArray("requests_today") ?: JSONArray()
        val requestsTomorrowArray = payload.optJSONArray("requests_tomorrow") ?: JSONArray()

        val ridesToday = mutableListOf<CarpoolRideDto>()
        for (index in 0 until ridesTodayArray.length()) {
            // optJSONObject gives null for entries such as numbers or JSON null; those are
            // skipped, e.g. [{...}, 5, {...}] yields two rides.
            val row = ridesTodayArray.optJSONObject(index) ?: continue
            ridesToday.add(parseRide(row))
        }

        val ridesTomorrow = mutableListOf<CarpoolRideDto>()
        for (index in 0 until ridesTomorrowArray.length()) {
            val row = ridesTomorrowArray.optJSONObject(index) ?: continue
            ridesTomorrow.add(parseRide(row))
        }

        val requestsToday = mutableListOf<CarpoolRequestDto>()
        for (index in 0 until requestsTodayArray.length()) {
            val row = requestsTodayArray.optJSONObject(index) ?: continue
            requestsToday.add(parseRequest(row))
        }

        val requestsTomorrow = mutableListOf<CarpoolRequestDto>()
        for (index in 0 until requestsTomorrowArray.length()) {
            val row = requestsTomorrowArray.optJSONObject(index) ?: continue
            requestsTomorrow.add(parseRequest(row))
        }

        return CarpoolFeedDto(
            ridesToday = ridesToday,
            ridesTomorrow = ridesTomorrow,
            requestsToday = requestsToday,
            requestsTomorrow = requestsTomorrow
        )
    }

    /**
     * Every field has a default, so an empty response body (normalized to {}) still yields
     * complete settings: 10 to 300 rub with fuel and coffee enabled.
     */
    fun fetchCompensationSettings(
        sessionCookie: String?,
        userId: Long? = null
    ): CarpoolCompensationSettingsDto {
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/settings",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )

        // The minimum never drops below 0, e.g. -5 becomes 0.
        val minRub = payload.optInt("min_rub", 10).coerceAtLeast(0)
        // The maximum is raised to the minimum when it is smaller, e.g. min 50 and max 20 give max
        // 50, so minRub <= maxRub always holds in the result.
        val maxRub = payload.optInt("max_rub", 300).coerceAtLeast(minRub)
        // When "promotion" is absent, every promotion field takes its literal fallback: both
        // features enabled, 60-minute cooldown, 3 pushes a day, prices and balance 0, and not
        // available for verified drivers.
        val promotion = payload.optJSONObject("promotion")
        return CarpoolCompensationSettingsDto(
            minRub = minRub,
            maxRub = maxRub,
            enableFuel = payload.optBoolean("enable_fuel", true),
            enableCoffee = payload.optBoolean("enable_coffee", true),
            promotion = CarpoolPromotionSettingsDto(
                pushPriceTokens = promotion?.optInt("push_price_tokens", 0)?.coerceAtLeast(0) ?: 0,
                highlightPriceTokens = promotion?.optInt("highlight_price_tokens", 0)?.coerceAtLeast(0) ?: 0,
                pushEnabled = promotion?.optBoolean("push_enabled", true) ?: true,
                highlightEnabled = promotion?.optBoolean("highlight_enabled", true) ?: true,
                pushCooldownMinutes = promotion?.optInt("push_cooldown_minutes", 60)?.coerceAtLeast(0) ?: 60,
                pushDailyLimit = promotion?.optInt("push_daily_limit", 3)?.coerceAtLeast(0) ?: 3,
                availableForVerifiedDriver = promotion?.optBoolean("available_for_verified_driver", false) ?: false,
                currentBalanceTokens = promotion?.optInt("current_balance_tokens", 0)?.coerceAtLeast(0) ?: 0
            )
        )
    }

    /**
     * The ride is read from the top level of the response, not from a nested key.
     */
    fun fetchRideById(
        sessionCookie: String?,
        rideId: Long,
        userId: Long? = null
    ): CarpoolRideDto {
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/rides/${rideId.coerceAtLeast(1)}",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )

        return parseRide(payload)
    }

    /**
     * The response body is parsed but discarded; a non-2xx status still throws.
     */
    fun trackRideView(
        sessionCookie: String?,
        rideId: Long,
        source: String,
        userId: Long? = null
    ) {
        val payload = JSONObject()
        // The source is trimmed and lowercased, e.g. " Push " is sent as "push".
        payload.put("source", source.trim().lowercase())
        requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/rides/${rideId.coerceAtLeast(1)}/view",
            body = payload,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Sends the caller's JSON unchanged and returns the server's reply as normalized by
     * requestJson, so an empty reply comes back as {} and a top-level array as {"items": [...]}.
     */
    fun createRide(
        sessionCookie: String?,
        payload: JSONObject,
        userId: Long? = null
    ): JSONObject {
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/rides",
            body = payload,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Same flow as createRide, but posting to the requests collection.
     */
    fun createRequest(
        sessionCookie: String?,
        payload: JSONObject,
        userId: Long? = null
    ): JSONObject {
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/requests",
            body = payload,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * With a null body, requestJson sets neither doOutput nor Content-Type and writes nothing; the
     * POST carries only headers.
     */
    fun closeRide(
        sessionCookie: String?,
        id: Long,
        userId: Long? = null
    ) {
        requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/rides/${id.coerceAtLeast(1)}/close",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Same bodiless POST as closeRide, with the restrict action on the ride path.
     */
    fun restrictRide(
        sessionCookie: String?,
        id: Long,
        userId: Long? = null
    ) {
        requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/rides/${id.coerceAtLeast(1)}/restrict",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Same bodiless POST as closeRide, with the resume action on the ride path.
     */
    fun resumeRide(
        sessionCookie: String?,
        id: Long,
        userId: Long? = null
    ) {
        requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/rides/${id.coerceAtLeast(1)}/resume",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Same bodiless POST as closeRide, but on the requests path.
     */
    fun closeRequest(
        sessionCookie: String?,
        id: Long,
        userId: Long? = null
    ) {
        requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/requests/${id.coerceAtLeast(1)}/close",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Returns one page of the caller's rides. Unlike most calls here, userId is not defaulted, and
     * buildUserHeaders still drops it when it is not positive.
     */
    fun fetchMyRides(
        sessionCookie: String?,
        userId: Long,
        status: String = "all",
        limit: Int = 30,
        offset: Int = 0
    ): CarpoolRidePageDto {
        // Status is trimmed and lowercased, e.g. " Active " becomes "active"; a blank status is
        // sent as an empty status= parameter.
        val safeStatus = status.trim().lowercase()
        // Limit is kept between 1 and 200, e.g. 0 becomes 1 and 500 becomes 200; a negative offset
        // becomes 0.
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)

        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/my/rides?status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )

        val items = payload.optJSONArray("items") ?: JSONArray()
        val parsedItems = mutableListOf<CarpoolRideDto>()
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            parsedItems.add(parseRide(row))
        }

        // Missing paging fields fall back to what was received: total and limit to the parsed item
        // count, offset to 0. For example, 12 items with no metadata give total 12, limit 12,
        // offset 0.
        return CarpoolRidePageDto(
            items = parsedItems,
            total = payload.optInt("total", parsedItems.size).coerceAtLeast(0),
            limit = payload.optInt("limit", parsedItems.size).coerceAtLeast(0),
            offset = payload.optInt("offset", 0).coerceAtLeast(0)
        )
    }

    /**
     * Same paging and parsing as fetchMyRides, but for the caller's requests.
     */
    fun fetchMyRequests(
        sessionCookie: String?,
        userId: Long,
        status: String = "all",
        limit: Int = 30,
        offset: Int = 0
    ): CarpoolRequestPageDto {
        val safeStatus = status.trim().lowercase()
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)

        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/my/requests?status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )

        val items = payload.optJSONArray("items") ?: JSONArray()
        val parsedItems = mutableListOf<CarpoolRequestDto>()
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            parsedItems.add(parseRequest(row))
        }

        return CarpoolRequestPageDto(
            items = parsedItems,
            total = payload.optInt("total", parsedItems.size).coerceAtLeast(0),
            limit = payload.optInt("limit", parsedItems.size).coerceAtLeast(0),
            offset = payload.optInt("offset", 0).coerceAtLeast(0)
        )
    }

    /**
     * Response lists cap limit at 100 rather than 200. Parsing, including the counters block, is
     * shared through parseResponsePage.
     */
    fun fetchIncomingResponses(
        sessionCookie: String?,
        userId: Long,
        limit: Int = 30,
        offset: Int = 0
    ): CarpoolResponsePageDto {
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/responses/incoming?limit=$safeLimit&offset=$safeOffset",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
        return parseResponsePage(payload)
    }

    /**
     * Lists the responses to one ride; the ride id is raised to at least 1 like the other path
     * ids.
     */
    fun fetchRideResponsesForOwner(
        sessionCookie: String?,
        rideId: Long,
        userId: Long,
        limit: Int = 30,
        offset: Int = 0
    ): CarpoolResponsePageDto {
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val safeRideId = rideId.coerceAtLeast(1)
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/rides/$safeRideId/responses?limit=$safeLimit&offset=$safeOffset",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
        return parseResponsePage(payload)
    }

    /**
     * Same paging as fetchIncomingResponses, for the responses the caller has sent.
     */
    fun fetchOutgoingResponses(
        sessionCookie: String?,
        userId: Long,
        limit: Int = 30,
        offset: Int = 0
    ): CarpoolResponsePageDto {
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_CARPOOL_URL/responses/outgoing?limit=$safeLimit&offset=$safeOffset",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
        return parseResponsePage(payload)
    }

    /**
     * The decision is trimmed and lowercased before sending, e.g. "Accept " becomes "accept"; the
     * raw reply is returned.
     */
    fun decideRideResponse(
        sessionCookie: String?,
        responseId: Long,
        decision: String,
        userId: Long
    ): JSONObject {
        val safeResponseId = responseId.coerceAtLeast(1)
        val payload = JSONObject()
        payload.put("decision", decision.trim().lowercase())
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/responses/$safeResponseId/decision",
            body = payload,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * A bodiless POST; the reply is returned as normalized by requestJson.
     */
    fun completeRideResponse(
        sessionCookie: String?,
        responseId: Long,
        userId: Long
    ): JSONObject {
        val safeResponseId = responseId.coerceAtLeast(1)
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/responses/$safeResponseId/complete",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * The message is optional: a null or blank message leaves the body as {}, which is still
     * written with a JSON Content-Type because the body object is non-null.
     */
    fun respondToRide(
        sessionCookie: String?,
        rideId: Long,
        message: String?,
        userId: Long? = null
    ): JSONObject {
        val safeRideId = rideId.coerceAtLeast(1)
        val payload = JSONObject()
        val safeMessage = message?.trim().orEmpty()
        if (safeMessage.isNotBlank()) {
            payload.put("message", safeMessage)
        }
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/rides/$safeRideId/respond",
            body = payload,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * A bodiless POST on the response path; the reply is returned unparsed.
     */
    fun cancelRideResponse(
        sessionCookie: String?,
        responseId: Long,
        userId: Long? = null
    ): JSONObject {
        val safeResponseId = responseId.coerceAtLeast(1)
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/responses/$safeResponseId/cancel",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * The rating is clamped to 1..5, e.g. 0 is sent as 1 and 7 as 5; a blank or null comment is
     * left out of the body.
     */
    fun createRideReview(
        sessionCookie: String?,
        responseId: Long,
        rating: Int,
        comment: String?,
        userId: Long? = null
    ): JSONObject {
        val safeResponseId = responseId.coerceAtLeast(1)
        val payload = JSONObject()
        payload.put("rating", rating.coerceIn(1, 5))
        val safeComment = comment?.trim().orEmpty()
        if (safeComment.isNotBlank()) {
            payload.put("comment", safeComment)
        }
        return requestJson(
            method = "POST",
            urlString = "$BASE_CARPOOL_URL/responses/$safeResponseId/review",
            body = payload,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(userId)
        )
    }

    /**
     * Reads the caller's moderator flags. Each call adds the current time as _ts and sends
     * no-cache headers, so the URL differs every time and, together with useCaches = false, no
     * stored answer should be reused.
     */
    fun fetchModerationAccess(
        sessionCookie: String?,
        userId: Long
    ): CarpoolModeratorAccessDto {
        // The id is raised to at least 1, so buildUserHeaders below always returns the header
        // here.
        val safeUserId = userId.coerceAtLeast(1)
        val timestamp = System.currentTimeMillis()
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_MOBILE_CARPOOL_URL/moderation/me?user_id=$safeUserId&_ts=$timestamp",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId).toMutableMap().apply {
                put("Cache-Control", "no-cache, no-store, max-age=0")
                put("Pragma", "no-cache")
            }
        )
        // The server's user_id is used only when positive; 0 or a missing value falls back to the
        // requested id. Any missing flag means false.
        return CarpoolModeratorAccessDto(
            userId = payload.optLong("user_id", safeUserId).takeIf { it > 0L } ?: safeUserId,
            isModerator = payload.optBoolean("is_moderator", false),
            canApprove = payload.optBoolean("can_approve", false),
            isAdmin = payload.optBoolean("is_admin", false)
        )
    }

    /**
     * Returns a DTO whose request is null when the response has no "request" object, e.g. for a
     * user who has not started verification.
     */
    fun fetchMyVerification(
        sessionCookie: String?,
        userId: Long
    ): CarpoolVerificationMeDto {
        val safeUserId = userId.coerceAtLeast(1)
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_MOBILE_CARPOOL_URL/verification/me?user_id=$safeUserId",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        // This local value holds the nested JSONObject; within this method its name hides the
        // requestJson function.
        val requestJson = payload.optJSONObject("request")
        return CarpoolVerificationMeDto(
            request = requestJson?.let(::parseVerificationRequest)
        )
    }

    /**
     * Saves the vehicle fields as a draft and returns the updated request parsed from the top
     * level of the reply.
     */
    fun saveVerificationDraft(
        sessionCookie: String?,
        userId: Long,
        carBrand: String?,
        carModel: String?,
        licensePlate: String?,
        drivingExperienceYears: Int?,
        rulesAccepted: Boolean
    ): CarpoolVerificationRequestDto {
        val safeUserId = userId.coerceAtLeast(1)
        // The body uses camelCase keys, while parseVerificationRequest reads snake_case keys from
        // the reply. Null text fields are sent as "" so every key is present, and experience years
        // are sent only when given.
        val body = JSONObject().apply {
            put("user_id", safeUserId)
            put("carBrand", carBrand?.trim().orEmpty())
            put("carModel", carModel?.trim().orEmpty())
            put("licensePlate", licensePlate?.trim().orEmpty())
            if (drivingExperienceYears != null) {
                put("drivingExperienceYears", drivingExperienceYears)
            }
            put("rulesAccepted", rulesAccepted)
        }

        val payload = requestJson(
            method = "POST",
            urlString = "$BASE_MOBILE_CARPOOL_URL/verification/draft?user_id=$safeUserId",
            body = body,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return parseVerificationRequest(payload)
    }

    /**
     * The only multipart call. The reply is the updated request at top level, like
     * saveVerificationDraft.
     */
    fun uploadVerificationFile(
        sessionCookie: String?,
        userId: Long,
        fileType: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray
    ): CarpoolVerificationRequestDto {
        val safeUserId = userId.coerceAtLeast(1)
        val payload = requestMultipart(
            urlString = "$BASE_MOBILE_CARPOOL_URL/verification/upload?user_id=$safeUserId",
            fileFieldName = "file",
            fileName = fileName.ifBlank { "verification_file" },
            mimeType = mimeType.ifBlank { "application/octet-stream" },
            bytes = bytes,
            formFields = mapOf(
                "user_id" to safeUserId.toString(),
                "fileType" to fileType.trim().lowercase()
            ),
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return parseVerificationRequest(payload)
    }

    /**
     * Deletes the file of the given type through a JSON POST and returns the request as it stands
     * afterwards.
     */
    fun deleteVerificationFile(
        sessionCookie: String?,
        userId: Long,
        fileType: String
    ): CarpoolVerificationRequestDto {
        val safeUserId = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", safeUserId)
            put("fileType", fileType.trim().lowercase())
        }
        val payload = requestJson(
            method = "POST",
            urlString = "$BASE_MOBILE_CARPOOL_URL/verification/delete?user_id=$safeUserId",
            body = body,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return parseVerificationRequest(payload)
    }

    /**
     * Unlike the draft, upload and delete calls, the reply nests the request under "request"; when
     * it is absent the DTO holds null.
     */
    fun submitVerification(
        sessionCookie: String?,
        userId: Long
    ): CarpoolVerificationMeDto {
        val safeUserId = userId.coerceAtLeast(1)
        val payload = requestJson(
            method = "POST",
            urlString = "$BASE_MOBILE_CARPOOL_URL/verification/submit?user_id=$safeUserId",
            body = JSONObject().apply {
                put("user_id", safeUserId)
            },
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return CarpoolVerificationMeDto(
            request = payload.optJSONObject("request")?.let(::parseVerificationRequest)
        )
    }

    /**
     * Same shape as submitVerification, on the resubmit path.
     */
    fun resubmitVerification(
        sessionCookie: String?,
        userId: Long
    ): CarpoolVerificationMeDto {
        val safeUserId = userId.coerceAtLeast(1)
        val payload = requestJson(
            method = "POST",
            urlString = "$BASE_MOBILE_CARPOOL_URL/verification/resubmit?user_id=$safeUserId",
            body = JSONObject().apply {
                put("user_id", safeUserId)
            },
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return CarpoolVerificationMeDto(
            request = payload.optJSONObject("request")?.let(::parseVerificationRequest)
        )
    }

    /**
     * Loads one page of verification requests for moderators, filtered by status.
     */
    fun fetchVerificationModerationQueue(
        sessionCookie: String?,
        userId: Long,
        status: String = "pending_review",
        limit: Int = 30,
        offset: Int = 0
    ): CarpoolVerificationModerationQueueDto {
        val safeUserId = userId.coerceAtLeast(1)
        // Status is trimmed but not lowercased, and a blank value falls back to "pending_review".
        val safeStatus = status.trim().ifBlank { "pending_review" }
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)

        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_MOBILE_CARPOOL_URL/moderation/verification/queue?user_id=$safeUserId&status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )

        val itemsJson = payload.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<CarpoolVerificationModerationItemDto>()
        for (index in 0 until itemsJson.length()) {
            val item = itemsJson.optJSONObject(index) ?: continue
            items.add(parseVerificationModerationItem(item))
        }

        // When the reply omits limit or offset, the page reports the limit and offset arguments as
        // passed in, not the clamped values sent; total falls back to the parsed item count.
        return CarpoolVerificationModerationQueueDto(
            items = items,
            total = payload.optInt("total", items.size).coerceAtLeast(0),
            limit = payload.optInt("limit", limit).coerceAtLeast(0),
            offset = payload.optInt("offset", offset).coerceAtLeast(0)
        )
    }

    /**
     * The detail reply has the same shape as a queue item: request fields at the top level and an
     * optional "user" object.
     */
    fun fetchVerificationModerationDetail(
        sessionCookie: String?,
        userId: Long,
        requestId: Long
    ): CarpoolVerificationModerationItemDto {
        val safeUserId = userId.coerceAtLeast(1)
        val safeRequestId = requestId.coerceAtLeast(1)
        val payload = requestJson(
            method = "GET",
            urlString = "$BASE_MOBILE_CARPOOL_URL/moderation/verification/$safeRequestId?user_id=$safeUserId",
            body = null,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return parseVerificationModerationItem(payload)
    }

    /**
     * The action string becomes a URL path segment. A blank comment is still dropped by
     * postVerificationModerationDecision even though this signature requires one.
     */
    fun moderationNeedsFix(
        sessionCookie: String?,
        userId: Long,
        requestId: Long,
        comment: String
    ): CarpoolVerificationModerationItemDto {
        return postVerificationModerationDecision(
            sessionCookie = sessionCookie,
            userId = userId,
            requestId = requestId,
            action = "needs-fix",
            comment = comment,
            rejectionReasonCode = null
        )
    }

    /**
     * Same helper, with the approve action; the comment may be null here.
     */
    fun moderationApprove(
        sessionCookie: String?,
        userId: Long,
        requestId: Long,
        comment: String?
    ): CarpoolVerificationModerationItemDto {
        return postVerificationModerationDecision(
            sessionCookie = sessionCookie,
            userId = userId,
            requestId = requestId,
            action = "approve",
            comment = comment,
            rejectionReasonCode = null
        )
    }

    /**
     * Same helper, with the reject action; the reason code is sent only when non-blank.
     */
    fun moderationReject(
        sessionCookie: String?,
        userId: Long,
        requestId: Long,
        comment: String,
        rejectionReasonCode: String?
    ): CarpoolVerificationModerationItemDto {
        return postVerificationModerationDecision(
            sessionCookie = sessionCookie,
            userId = userId,
            requestId = requestId,
            action = "reject",
            comment = comment,
            rejectionReasonCode = rejectionReasonCode
        )
    }

    /**
     * Shared by the three moderation actions. user_id goes in the query, the body and the header,
     * and the reply is parsed as a moderation item.
     */
    private fun postVerificationModerationDecision(
        sessionCookie: String?,
        userId: Long,
        requestId: Long,
        action: String,
        comment: String?,
        rejectionReasonCode: String?
    ): CarpoolVerificationModerationItemDto {
        val safeUserId = userId.coerceAtLeast(1)
        val safeRequestId = requestId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", safeUserId)
            // isNullOrBlank smart-casts comment to non-null, which lets trim() be called directly;
            // the value is sent as moderatorComment.
            if (!comment.isNullOrBlank()) {
                put("moderatorComment", comment.trim())
            }
            if (!rejectionReasonCode.isNullOrBlank()) {
                put("rejectionReasonCode", rejectionReasonCode.trim())
            }
        }
        val payload = requestJson(
            method = "POST",
            urlString = "$BASE_MOBILE_CARPOOL_URL/moderation/verification/$safeRequestId/$action?user_id=$safeUserId",
            body = body,
            sessionCookie = sessionCookie,
            extraHeaders = buildUserHeaders(safeUserId)
        )
        return parseVerificationModerationItem(payload)
    }

    /**
     * The same row supplies both parts: request fields come from its top level, and the user from
     * the nested "user" object, which is null when absent.
     */
    private fun parseVerificationModerationItem(row: JSONObject): CarpoolVerificationModerationItemDto {
        val request = parseVerificationRequest(row)
        val userJson = row.optJSONObject("user")
        val user = userJson?.let {
            CarpoolVerificationModerationUserDto(
                id = it.optLong("id", 0L).coerceAtLeast(0L),
                name = it.optString("name", "").trim(),
                phone = it.optString("phone", "").trim(),
                driverVerified = it.optBoolean("driver_verified", false)
            )
        }
        return CarpoolVerificationModerationItemDto(request = request, user = user)
    }

    /**
     * Builds the verification request DTO. Missing numbers become 0, missing status becomes "",
     * and optional text goes through readNullableString.
     */
    private fun parseVerificationRequest(row: JSONObject): CarpoolVerificationRequestDto {
        val filesJson = row.optJSONArray("files") ?: JSONArray()
        val files = mutableListOf<CarpoolVerificationFileDto>()
        for (index in 0 until filesJson.length()) {
            // Non-object entries in "files" are skipped rather than failing the parse.
            val item = filesJson.optJSONObject(index) ?: continue
            files.add(
                CarpoolVerificationFileDto(
                    id = item.optLong("id", 0L).coerceAtLeast(0L),
                    fileType = item.optString("file_type", "").trim().lowercase(),
                    fileUrl = readNullableString(item, "file_url") ?: "",
                    viewUrl = readNullableString(item, "view_url"),
                    moderationViewUrl = readNullableString(item, "moderation_view_url"),
                    mimeType = item.optString("mime_type", "").trim().ifBlank { null },
                    sizeBytes = item.optLong("size_bytes", 0L).coerceAtLeast(0L),
                    uploadedAt = item.optString("uploaded_at", "").trim()
                )
            )
        }

        return CarpoolVerificationRequestDto(
            id = row.optLong("id", 0L).coerceAtLeast(0L),
            userId = row.optLong("user_id", 0L).coerceAtLeast(0L),
            status = row.optString("status", "").trim().lowercase(),
            carBrand = readNullableString(row, "car_brand"),
            carModel = readNullableString(row, "car_model"),
            licensePlate = readNullableString(row, "license_plate"),
            drivingExperienceYears = if (row.has("driving_experience_years") && !row.isNull("driving_experience_years")) {
                row.optInt("driving_experience_years")
            } else {
                null
            },
            rulesAcceptedAt = readNullableString(row, "rules_accepted_at"),
            moderatorComment = readNullableString(row, "moderator_comment"),
            rejectionReasonCode = readNullableString(row, "rejection_reason_code"),
            submittedAt = readNullableString(row, "submitted_at"),
            files = files
        )
    }

    /**
     * Turns one ride object into CarpoolRideDto. Absent nested objects (driver, promotion,
     * my_response, owner_analytics) leave their fields null or at defaults.
     */
    private fun parseRide(row: JSONObject): CarpoolRideDto {
        val driver = row.optJSONObject("driver")
        val promotion = row.optJSONObject("promotion")
        val ownerAnalytics = row.optJSONObject("owner_analytics")
        val myResponse = row.optJSONObject("my_response")
        val passengers = row.optJSONArray("passengers") ?: JSONArray()
        val parsedPassengers = mutableListOf<CarpoolRidePassengerDto>()
        for (index in 0 until passengers.length()) {
            val item = passengers.optJSONObject(index) ?: continue
            // An entry without a "passenger" object gets an empty one, so its person fields become
            // null and its count 0.
            val passenger = item.optJSONObject("passenger") ?: JSONObject()
            parsedPassengers.add(
                CarpoolRidePassengerDto(
                    responseId = item.optLong("response_id", 0L),
                    status = item.optString("status", "").trim().lowercase(),
                    id = passenger.optLong("id", 0L).takeIf { it > 0L },
                    name = passenger.optString("name", "").trim().ifBlank { null },
                    avatarUrl = passenger.optString("avatar_url", "").trim().ifBlank { null },
                    verified = if (passenger.has("passenger_verified") && !passenger.isNull("passenger_verified")) {
                        passenger.optBoolean("passenger_verified")
                    } else {
                        null
                    },
                    ratingAvg = if (passenger.has("rating_avg") && !passenger.isNull("rating_avg")) {
                        // Only finite positive averages are kept, e.g. 4.5 stays, while 0.0 or NaN
                        // become null and read as no rating.
                        passenger.optDouble("rating_avg").takeIf { it.isFinite() && it > 0.0 }
                    } else {
                        null
                    },
                    ratingCount = passenger.optInt("rating_count", 0).coerceAtLeast(0)
                )
            )
        }

        return CarpoolRideDto(
            id = row.optLong("id", 0L),
            fromCity = row.optString("from_city", ""),
            toCity = row.optString("to_city", ""),
            departAt = row.optString("depart_at", ""),
            status = row.optString("status", "").trim().lowercase(),
            seatsFree = row.optInt("seats_free", 0),
            seatsTotal = row.optInt("seats_total", 0),
            comment = row.optString("comment", "").trim().ifBlank { null },
            compensationType = row.optString("compensation_type", "").trim().ifBlank { null },
            compensationAmount = if (row.has("compensation_amount") && !row.isNull("compensation_amount")) {
                row.optInt("compensation_amount")
            } else {
                null
            },
            isHighlighted = promotion?.optBoolean("is_highlighted", false) ?: false,
            driverId = driver?.optLong("id", 0L)?.takeIf { it > 0L },
            driverName = driver?.optString("name", "")?.trim()?.ifBlank { null },
            driverPhone = driver?.optString("phone", "")?.trim()?.ifBlank { null },
            driverVerified = driver?.takeIf { it.has("driver_verified") && !it.isNull("driver_verified") }?.optBoolean("driver_verified"),
            driverAvatarUrl = driver?.optString("avatar_url", "")?.trim()?.ifBlank { null },
            driverRatingAvg = driver?.takeIf { it.has("rating_avg") && !it.isNull("rating_avg") }?.optDouble("rating_avg")?.takeIf { rating ->
                rating.isFinite() && rating > 0.0
            },
            driverRatingCount = driver?.optInt("rating_count", 0)?.coerceAtLeast(0) ?: 0,
            carBrand = driver?.optString("car_brand", "")?.trim()?.ifBlank { null },
            carModel = driver?.optString("car_model", "")?.trim()?.ifBlank { null },
            carPlate = driver?.optString("car_plate", "")?.trim()?.ifBlank { null },
            isRestricted = row.optBoolean("is_restricted", false),
            passengers = parsedPassengers.filter { it.responseId > 0L },
            myResponse = myResponse?.let {
                val parsed = CarpoolRideMyResponseDto(
                    id = it.optLong("id", 0L),
                    status = it.optString("status", "").trim().lowercase(),
                    createdAt = it.optString("created_at", ""),
                    decidedAt = it.optString("decided_at", "").trim().ifBlank { null },
                    cancelledAt = it.optString("cancelled_at", "").trim().ifBlank { null },
                    completedAt = it.optString("completed_at", "").trim().ifBlank { null }
                )
                // A my_response without a positive id is treated as absent.
                if (parsed.id > 0L) parsed else null
            },
            ownerAnalytics = ownerAnalytics?.let {
                CarpoolRideOwnerAnalyticsDto(
                    pushTotalViews = it.optInt("push_total_views", 0).coerceAtLeast(0),
                    pushUniqueViews = it.optInt("push_unique_views", 0).coerceAtLeast(0),
                    listTotalViews = it.optInt("list_total_views", 0).coerceAtLeast(0),
                    listUniqueViews = it.optInt("list_unique_views", 0).coerceAtLeast(0)
                )
            }
        )
    }

    /**
     * Returns null when the key is missing, JSON null, blank after trimming, or the text "null" in
     * any case, e.g. "NULL" gives null and " Kia " gives "Kia".
     */
    private fun readNullableString(row: JSONObject, key: String): String? {
        if (!row.has(key) || row.isNull(key)) {
            return null
        }

        val raw = row.optString(key, "").trim()
        if (raw.isBlank() || raw.equals("null", ignoreCase = true)) {
            return null
        }

        return raw
    }

    /**
     * Builds a request DTO with the same null and rating rules as parseRide, applied to the nested
     * "passenger" object.
     */
    private fun parseRequest(row: JSONObject): CarpoolRequestDto {
        val passenger = row.optJSONObject("passenger")
        return CarpoolRequestDto(
            id = row.optLong("id", 0L),
            fromCity = row.optString("from_city", ""),
            toCity = row.optString("to_city", ""),
            date = row.optString("date", ""),
            status = row.optString("status", "").trim().lowercase(),
            timeAfter = row.optString("time_after", "").trim().ifBlank { null },
            seatsNeeded = row.optInt("seats_needed", 0),
            comment = row.optString("comment", "").trim().ifBlank { null },
            compensationType = row.optString("compensation_type", "").trim().ifBlank { null },
            compensationAmount = if (row.has("compensation_amount") && !row.isNull("compensation_amount")) {
                row.optInt("compensation_amount")
            } else {
                null
            },
            passengerId = passenger?.optLong("id", 0L)?.takeIf { it > 0L },
            passengerName = passenger?.optString("name", "")?.trim()?.ifBlank { null },
            passengerPhone = passenger?.optString("phone", "")?.trim()?.ifBlank { null },
            passengerVerified = passenger?.takeIf { it.has("passenger_verified") && !it.isNull("passenger_verified") }?.optBoolean("passenger_verified"),
            passengerAvatarUrl = passenger?.optString("avatar_url", "")?.trim()?.ifBlank { null },
            passengerRatingAvg = passenger?.takeIf { it.has("rating_avg") && !it.isNull("rating_avg") }?.optDouble("rating_avg")?.takeIf { rating ->
                rating.isFinite() && rating > 0.0
            },
            passengerRatingCount = passenger?.optInt("rating_count", 0)?.coerceAtLeast(0) ?: 0
        )
    }

    /**
     * Shared by the three response-list calls. Paging fields default as in fetchMyRides.
     */
    private fun parseResponsePage(root: JSONObject): CarpoolResponsePageDto {
        val items = root.optJSONArray("items") ?: JSONArray()
        val parsedItems = mutableListOf<CarpoolResponseDto>()
        for (index in 0 until items.length()) {
            val row = items.optJSONObject(index) ?: continue
            parsedItems.add(parseResponse(row))
        }

        // A missing "counters" object gives four zero counters rather than a null.
        val countersJson = root.optJSONObject("counters")
        return CarpoolResponsePageDto(
            items = parsedItems,
            total = root.optInt("total", parsedItems.size).coerceAtLeast(0),
            limit = root.optInt("limit", parsedItems.size).coerceAtLeast(0),
            offset = root.optInt("offset", 0).coerceAtLeast(0),
            counters = CarpoolResponseCountersDto(
                total = countersJson?.optInt("total", 0)?.coerceAtLeast(0) ?: 0,
                pending = countersJson?.optInt("pending", 0)?.coerceAtLeast(0) ?: 0,
                accepted = countersJson?.optInt("accepted", 0)?.coerceAtLeast(0) ?: 0,
                completed = countersJson?.optInt("completed", 0)?.coerceAtLeast(0) ?: 0
            )
        )
    }

    /**
     * A response row always yields non-null ride and passenger DTOs; when those objects are
     * missing, their ids are 0 or null and their text fields are empty or null.
     */
    private fun parseResponse(row: JSONObject): CarpoolResponseDto {
        // The empty fallback gives ride id 0 and empty strings instead of a null ride.
        val ride = row.optJSONObject("ride") ?: JSONObject()
        val rideDriver = ride.optJSONObject("driver")
        val passenger = row.optJSONObject("passenger")
        val reviewsJson = row.optJSONArray("reviews") ?: JSONArray()
        val reviews = mutableListOf<CarpoolResponseReviewDto>()
        for (index in 0 until reviewsJson.length()) {
            val review = reviewsJson.optJSONObject(index) ?: continue
            val author = review.optJSONObject("author")
            reviews.add(
                CarpoolResponseReviewDto(
                    id = review.optLong("id", 0L),
                    role = review.optString("role", "").trim().lowercase(),
                    rating = review.optInt("rating", 0).coerceIn(0, 5),
                    authorId = author?.optLong("id", 0L)?.takeIf { it > 0L },
                    authorName = author?.optString("name", "")?.trim()?.ifBlank { null }
                )
            )
        }

        return CarpoolResponseDto(
            id = row.optLong("id", 0L),
            status = row.optString("status", "").trim().lowercase(),
            message = row.optString("message", "").trim().ifBlank { null },
            createdAt = row.optString("created_at", ""),
            ride = CarpoolResponseRideDto(
                id = ride.optLong("id", 0L),
                fromCity = ride.optString("from_city", ""),
                toCity = ride.optString("to_city", ""),
                departAt = ride.optString("depart_at", ""),
                status = ride.optString("status", "").trim().lowercase(),
                driverId = rideDriver?.optLong("id", 0L)?.takeIf { it > 0L },
                driverName = rideDriver?.optString("name", "")?.trim()?.ifBlank { null },
                driverPhone = rideDriver?.optString("phone", "")?.trim()?.ifBlank { null }
            ),
            passenger = CarpoolResponsePassengerDto(
                id = passenger?.optLong("id", 0L)?.takeIf { it > 0L },
                name = passenger?.optString("name", "")?.trim()?.ifBlank { null },
                phone = passenger?.optString("phone", "")?.trim()?.ifBlank { null },
                avatarUrl = passenger?.optString("avatar_url", "")?.trim()?.ifBlank { null },
                verified = passenger?.takeIf { it.has("passenger_verified") && !it.isNull("passenger_verified") }?.optBoolean("passenger_verified"),
                ratingAvg = passenger?.takeIf { it.has("rating_avg") && !it.isNull("rating_avg") }?.optDouble("rating_avg")?.takeIf { rating ->
                    rating.isFinite() && rating > 0.0
                },
                ratingCount = passenger?.optInt("rating_count", 0)?.coerceAtLeast(0) ?: 0
            ),
            reviews = reviews
        )
    }

    /**
     * Sends one request and returns the reply as a JSONObject. The connection is configured first,
     * the body (if any) is written, the status is read, and the connection is disconnected in
     * finally whether the call returns or throws.
     */
    private fun requestJson(
        method: String,
        urlString: String,
        body: JSONObject?,
        sessionCookie: String?,
        extraHeaders: Map<String, String> = emptyMap()
    ): JSONObject {
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            // useCaches = false asks HttpURLConnection not to answer from a local response cache.
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            // The cookie string is sent verbatim as the Cookie header, so the caller passes the
            // full header value; a null or blank cookie sends none.
            if (!sessionCookie.isNullOrBlank()) {
                setRequestProperty("Cookie", sessionCookie)
            }
            // These are applied after the defaults; setRequestProperty replaces an existing value,
            // so an extra header with a matching name wins.
            extraHeaders.forEach { (key, value) ->
                setRequestProperty(key, value)
            }
            // Output and Content-Type are set only when there is a body, so bodiless POSTs and
            // GETs send no Content-Type.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        return try {
            if (body != null) {
                // use closes the output stream after writing, completing the body before the
                // status is read.
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode sends the request if it has not gone out yet and blocks until
            // the status line arrives or the read timeout fires.
            val code = connection.responseCode
            // For a non-2xx status HttpURLConnection throws from inputStream, so the error body is
            // read from errorStream; that stream can be null, which gives "".
            val text = if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }

            if (code !in 200..299) {
                // The gate receives the status and error text before the exception is raised; the
                // finally block still disconnects.
                AppUpdateGate.maybeTrigger(code, text)
                throw CarpoolApiHttpException(code = code, responseBody = text)
            }

            val normalized = text.trim()
            // A top-level JSON array is wrapped under "items"
            when {
                // An empty 2xx reply, such as 204, gives {}, so bodiless actions succeed and DTO
                // parsers fall back to their defaults. For example, "[1,2]" becomes
                // {"items":[1,2]}, and text that is not valid JSON makes the constructors throw
                // JSONException.
                normalized.isBlank() -> JSONObject()
                normalized.startsWith("[") -> JSONObject().put("items", JSONArray(normalized))
                else -> JSONObject(normalized)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Same flow as requestJson, but always a POST whose body is multipart form data: each form
     * field, then one file part, then the closing boundary.
     */
    private fun requestMultipart(
        urlString: String,
        fileFieldName: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        formFields: Map<String, String>,
        sessionCookie: String?,
        extraHeaders: Map<String, String> = emptyMap()
    ): JSONObject {
        // A random UUID after a fixed prefix makes the boundary unlikely to appear inside the file
        // bytes or field values.
        val boundary = "----carpool${UUID.randomUUID()}"
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            if (!sessionCookie.isNullOrBlank()) {
                setRequestProperty("Cookie", sessionCookie)
            }
            // Set before the extra headers, so an extra Content-Type would replace this one, and
            // the boundary would then no longer be declared.
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            extraHeaders.forEach { (key, value) ->
                setRequestProperty(key, value)
            }
        }

        return try {
            // DataOutputStream.writeBytes keeps only the low eight bits of each char, so only
            // ASCII text survives it. Form field values are encoded to UTF-8 bytes and passed to
            // write() instead, as is the file part's Content-Disposition header, which carries the
            // file name. The other part headers and boundaries go through writeBytes.
            DataOutputStream(connection.outputStream).use { output ->
                formFields.forEach { (name, value) ->
                    output.writeBytes("--$boundary\r\n")
                    // The blank line after this part header separates the part's headers from its
                    // value.
                    output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    output.write(value.toByteArray(Charsets.UTF_8))
                    output.writeBytes("\r\n")
                }

                // The file part is written after all form fields; its Content-Type line and a
                // blank line come before the raw bytes.
                output.writeBytes("--$boundary\r\n")
                output.write(
                    "Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8)
                )
                output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                output.write(bytes)
                // The CRLF ends the file data, and the boundary with a trailing "--" closes the
                // whole body.
                output.writeBytes("\r\n")
                output.writeBytes("--$boundary--\r\n")
                // Flushes the buffered bytes before use closes the stream and responseCode is
                // read.
                output.flush()
            }

            // Status handling and error reporting match requestJson: 2xx text comes from
            // inputStream, anything else from errorStream, then the gate is called and the
            // exception thrown.
            val code = connection.responseCode
            val text = if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }

            if (code !in 200..299) {
                AppUpdateGate.maybeTrigger(code, text)
                throw CarpoolApiHttpException(code = code, responseBody = text)
            }

            // Same normalization as in requestJson: blank becomes {}, and a top-level array is
            // wrapped under "items".
            val normalized = text.trim()
            when {
                normalized.isBlank() -> JSONObject()
                normalized.startsWith("[") -> JSONObject().put("items", JSONArray(normalized))
                else -> JSONObject(normalized)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Null, zero or negative ids give an empty map, so no x-user-id header is sent; 42 gives
     * {"x-user-id": "42"}. Callers that raise the id to at least 1 beforehand always send the
     * header.
     */
    private fun buildUserHeaders(userId: Long?): Map<String, String> {
        val safeUserId = userId?.takeIf { it > 0L }
        return if (safeUserId != null) {
            mapOf(USER_ID_HEADER_NAME to safeUserId.toString())
        } else {
            emptyMap()
        }
    }
}
