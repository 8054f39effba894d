/*
 * Wraps the directory backend's JSON-over-HTTP endpoints: catalog browsing, owner actions on
 * listings, photo and image uploads, organization lookup and moderation. Each public method clamps
 * its ids and paging values and builds a URL. Most calls that act for a user carry that user's id
 * three ways: in the query, in an x-user-id header and usually in the JSON body. The call then
 * goes through requestJson (directly or via getJson) or through requestMultipart, and the private
 * parse functions map the returned JSONObject onto DTOs, filling in defaults for missing keys. The
 * only shared state is signedAuth. setAuthCredentials replaces it, and every request reads it, so
 * calls made before credentials are set go out without Authorization or Cookie headers. All
 * network calls block the calling thread until the response is read or a timeout fires.
 */
package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Stateless apart from signedAuth, so every method can be called from any thread; each call opens
 * and disconnects its own connection.
 */
object DirectoryApi {
    private const val BASE_DIRECTORY_URL = "https://directory-api.example/api/mobile/directory"
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"
    /**
     * Applied separately as the connect timeout and the read timeout, so one slow request can take
     * about 8 s to connect plus 8 s to read before a SocketTimeoutException reaches the caller.
     */
    private const val NETWORK_TIMEOUT_MS = 8_000

    /**
     * Holds the bearer token and session cookie together so that a single reference swap replaces
     * both at once.
     */
    private data class SignedAuth(
        val bearerToken: String? = null,
        val sessionCookie: String? = null,
    )
    /**
     * Volatile and replaced as a whole object, so a request thread reading it sees either the old
     * pair or the new pair, never one field from each.
     */
    @Volatile private var signedAuth: SignedAuth = SignedAuth()

    /**
     * Replaces both credentials on every call; passing null for one argument clears that
     * credential rather than keeping the previous value.
     */
    fun setAuthCredentials(accessToken: String?, sessionCookie: String?) {
        /**
         * Whitespace is trimmed and blank input becomes null, so "  abc " stores "abc" and "   "
         * stores no token at all.
         */
        val token = accessToken?.trim()?.takeIf { it.isNotBlank() }
        val cookie = sessionCookie?.trim()?.takeIf { it.isNotBlank() }
        signedAuth = SignedAuth(bearerToken = token, sessionCookie = cookie)
    }

    /**
     * Must run before the connection is opened, because HttpURLConnection rejects header changes
     * once the request has been sent.
     */
    private fun applySignedAuth(connection: HttpURLConnection) {
        // Reads the volatile field once into a local, so both headers come from the same snapshot
        // even if setAuthCredentials runs concurrently.
        val auth = signedAuth
        if (!auth.bearerToken.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer ${auth.bearerToken}")
        }
        if (!auth.sessionCookie.isNullOrBlank()) {
            connection.setRequestProperty("Cookie", auth.sessionCookie)
        }
    }

    /**
     * Returns an empty list when the response has neither usable key, and it never filters or
     * sorts the categories itself.
     */
    fun fetchCategories(limit: Int = 50, offset: Int = 0, userId: Int? = null): List<DirectoryCategoryDto> {
        // Zero or negative ids count as no user, so neither the user_id query parameter nor the
        // x-user-id header is sent.
        val uid = userId?.takeIf { it > 0 }
        val query = buildString {
            append("$BASE_DIRECTORY_URL/categories?limit=")
            // Out-of-range paging is clamped instead of rejected: limit 0 becomes 1, limit 250
            // becomes 100, and offset -5 becomes 0.
            append(limit.coerceIn(1, 100))
            append("&offset=")
            append(offset.coerceAtLeast(0))
            if (uid != null) append("&user_id=").append(uid)
        }
        val json = getJson(query, extraHeaders = if (uid != null) mapOf("x-user-id" to uid.toString()) else emptyMap())
        // An "items" key takes priority even when its value is not an array, which yields an empty
        // list. A bare top-level array response also lands here, because requestJson wraps it as
        // {"items": [...]}.
        val arr = when {
            json.has("items") -> json.optJSONArray("items") ?: JSONArray()
            else -> JSONArray().apply {
                // Falls back to a "data" array and copies its elements into a fresh array, so
                // parseCategoriesArray sees the same shape in both cases.
                val legacy = json.optJSONArray("data")
                if (legacy != null) {
                    for (i in 0 until legacy.length()) put(legacy.opt(i))
                }
            }
        }
        return parseCategoriesArray(arr)
    }

    /**
     * Convenience overload that lists a whole category with no subcategory and no search text.
     */
    fun fetchListings(categoryId: Int, limit: Int = 50, offset: Int = 0, userId: Int? = null): DirectoryListingsPageDto {
        return fetchListings(
            categoryId = categoryId,
            subcategoryId = null,
            limit = limit,
            offset = offset,
            userId = userId,
        )
    }

    /**
     * Sends no user id or extra headers, so the only identity on the request is whatever
     * signedAuth carries.
     */
    fun fetchSubcategories(categoryId: Int, limit: Int = 100, offset: Int = 0): List<DirectorySubcategoryDto> {
        // A non-positive category id is sent as 1, and limit and offset are clamped exactly as in
        // fetchCategories.
        val query = "$BASE_DIRECTORY_URL/subcategories?category_id=${categoryId.coerceAtLeast(1)}&limit=${limit.coerceIn(1, 100)}&offset=${offset.coerceAtLeast(0)}"
        val json = getJson(query)
        val arr = json.optJSONArray("items") ?: JSONArray()
        return parseSubcategoriesArray(arr)
    }

    /**
     * Builds one paged listings query with optional subcategory, free-text search and user
     * filters, then wraps the items with the paging numbers the server reports.
     */
    fun fetchListings(categoryId: Int, subcategoryId: Int?, limit: Int = 50, offset: Int = 0, userId: Int? = null, query: String? = null): DirectoryListingsPageDto {
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val safeDirectoryCategoryId = categoryId.coerceAtLeast(1)
        val uid = userId?.takeIf { it > 0 }
        // The search text is trimmed and cut to its first 100 characters; null or blank text means
        // no q parameter is sent.
        val safeQuery = query?.trim()?.take(100).orEmpty()
        val url = buildString {
            append("$BASE_DIRECTORY_URL/listings?category_id=")
            append(safeDirectoryCategoryId)
            // A null, zero or negative subcategory is left out of the URL.
            if ((subcategoryId ?: 0) > 0) append("&subcategory_id=").append(subcategoryId)
            // The query is form-encoded as UTF-8, so a space becomes "+" and Cyrillic letters
            // become percent-escaped bytes.
            if (safeQuery.isNotEmpty()) append("&q=").append(java.net.URLEncoder.encode(safeQuery, "UTF-8"))
            if (uid != null) append("&user_id=").append(uid)
            append("&limit=$safeLimit&offset=$safeOffset")
        }
        val json = getJson(
            url,
            extraHeaders = if (uid != null) mapOf("x-user-id" to uid.toString()) else emptyMap(),
        )
        // Non-object entries in the array are skipped silently, so the returned item count can be
        // smaller than the array length.
        val arr = json.optJSONArray("items") ?: JSONArray()
        val items = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { add(parseListingShort(it)) }
            }
        }
        // When the server omits paging fields, total falls back to the number of parsed items, and
        // limit and offset fall back to the clamped values that were sent.
        return DirectoryListingsPageDto(
            items = items,
            total = json.optInt("total", items.size),
            limit = json.optInt("limit", safeLimit),
            offset = json.optInt("offset", safeOffset),
        )
    }

    /**
     * Uses the same detail parser as fetchModerationListingDetail, only with the public listing
     * path.
     */
    fun fetchListingDetail(id: Int, userId: Int? = null): DirectoryListingDetailDto {
        val safeId = id.coerceAtLeast(1)
        val uid = userId?.takeIf { it > 0 }
        // The user id goes into both the query and the header only when it is positive; otherwise
        // the listing is fetched without any user context.
        val url = if (uid != null) {
            "$BASE_DIRECTORY_URL/listings/$safeId?user_id=$uid"
        } else {
            "$BASE_DIRECTORY_URL/listings/$safeId"
        }
        val json = getJson(
            url,
            extraHeaders = if (uid != null) mapOf("x-user-id" to uid.toString()) else emptyMap(),
        )
        return parseListingDetail(json)
    }

    /**
     * The response is discarded, but HTTP failures still surface as DirectoryApiHttpException from
     * requestJson.
     */
    fun trackListingCallClick(id: Int, userId: Int? = null) {
        val safeId = id.coerceAtLeast(1)
        val uid = userId?.takeIf { it > 0 }
        // With no user this body is the empty object {}. Because it is still non-null, requestJson
        // sends a JSON Content-Type and a body with it.
        val body = JSONObject().apply {
            if (uid != null) put("user_id", uid)
        }
        requestJson(
            method = "POST",
            url = if (uid != null) "$BASE_DIRECTORY_URL/listings/$safeId/call-click?user_id=$uid" else "$BASE_DIRECTORY_URL/listings/$safeId/call-click",
            body = body,
            extraHeaders = if (uid != null) mapOf("x-user-id" to uid.toString()) else emptyMap(),
        )
    }

    /**
     * Returns what a renewal would cost and which tariffs are available, using the same parser as
     * renewListing.
     */
    fun fetchListingRenewPreview(id: Int, userId: Int, tariffId: Int? = null): DirectoryListingRenewPreviewDto {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            // A null or non-positive tariff id is left out of the body.
            if (tariffId != null && tariffId > 0) {
                put("tariff_id", tariffId)
            }
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/listings/$safeId/renew-preview?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        return parseListingRenewPreview(json)
    }

    /**
     * Performs the renewal and returns the resulting state in the same DTO that the preview uses.
     */
    fun renewListing(
        id: Int,
        userId: Int,
        tariffId: Int? = null,
        expectedPeriodEndsAt: String? = null,
    ): DirectoryListingRenewPreviewDto {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            if (tariffId != null && tariffId > 0) {
                put("tariff_id", tariffId)
            }
            // The expected end date is forwarded unchanged when it is present; the server alone
            // interprets it.
            if (!expectedPeriodEndsAt.isNullOrBlank()) {
                put("expected_period_ends_at", expectedPeriodEndsAt)
            }
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/listings/$safeId/renew?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        return parseListingRenewPreview(json)
    }

    /**
     * Only the two placement types checked below reach the server; any other value drops the
     * filter and returns tariffs of every type.
     */
    fun fetchTariffs(limit: Int = 100, offset: Int = 0, placementType: String? = null): List<DirectoryTariffDto> {
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        // Normalizes input before the check, so " Organization " becomes "organization", while
        // "company" becomes null.
        val normalizedPlacementType = placementType
            ?.trim()
            ?.lowercase()
            ?.let { value ->
                if (value == "individual" || value == "organization") value else null
            }
        val placementTypeQuery = if (normalizedPlacementType != null) {
            "&placement_type=$normalizedPlacementType"
        } else {
            ""
        }
        val json = getJson(
            "$BASE_DIRECTORY_URL/tariffs?limit=$safeLimit&offset=$safeOffset$placementTypeQuery",
        )
        // Accepts either the "items" or the "data" array, in that order, and yields an empty list
        // when neither is present.
        val arr = json.optJSONArray("items") ?: json.optJSONArray("data") ?: JSONArray()
        return parseTariffsArray(arr)
    }

    /**
     * Lists the given user's own listings; a non-positive user id is sent as 1.
     */
    fun fetchMyListings(userId: Int): List<DirectoryUserListingDto> {
        val uid = userId.coerceAtLeast(1)
        val json = getJson(
            "$BASE_DIRECTORY_URL/my-listings?user_id=$uid",
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        val arr = json.optJSONArray("items") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { value -> add(parseUserListing(value)) }
            }
        }
    }

    /**
     * Creates a listing from a caller-built JSON payload and returns the created record as parsed
     * by parseUserListing.
     */
    fun createListingDraft(userId: Int, payload: JSONObject): DirectoryUserListingDto {
        val uid = userId.coerceAtLeast(1)
        // Copies the payload through its JSON text before adding user_id, so the caller's object
        // is not modified. A user_id already inside the payload is overwritten by the clamped id.
        val body = JSONObject(payload.toString()).apply {
            put("user_id", uid)
        }
        val created = requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/listings?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        return parseUserListing(created)
    }

    /**
     * Same body handling as createListingDraft, but sends PATCH to the listing's own path.
     */
    fun updateListingDraft(id: Int, userId: Int, payload: JSONObject): DirectoryUserListingDto {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject(payload.toString()).apply {
            put("user_id", uid)
        }
        val updated = requestJson(
            method = "PATCH",
            url = "$BASE_DIRECTORY_URL/listings/$safeId?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        return parseUserListing(updated)
    }

    /**
     * Sends DELETE with a JSON body; HttpURLConnection writes this body just as it does for POST.
     */
    fun deleteListingDraft(id: Int, userId: Int) {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
        }
        requestJson(
            method = "DELETE",
            url = "$BASE_DIRECTORY_URL/listings/$safeId?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * Shares the endpoint and behaviour of deleteListingDraft exactly.
     */
    fun deleteListing(id: Int, userId: Int) {
        deleteListingDraft(id, userId)
    }

    /**
     * Returns the raw response object, leaving the caller to interpret the result.
     */
    fun pauseListing(id: Int, userId: Int): JSONObject = postOwnerAction(id, userId, "pause")

    fun resumeListing(id: Int, userId: Int): JSONObject = postOwnerAction(id, userId, "resume")

    /**
     * Returns the server's "result" string, or an empty string when that key is absent.
     */
    fun payListing(id: Int, userId: Int): String {
        val result = postOwnerAction(id, userId, "pay")
        return result.optString("result", "")
    }

    /**
     * The reason is sent exactly as given; the comment is trimmed and left out entirely when it is
     * null or blank.
     */
    fun reportListing(id: Int, userId: Int, reason: String, comment: String?) {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            put("reason", reason)
            if (!comment.isNullOrBlank()) {
                put("comment", comment.trim())
            }
        }
        requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/listings/$safeId/report?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * The action string becomes a path segment: id 7 with "pause" posts to .../listings/7/pause
     * with the user id in the query.
     */
    private fun postOwnerAction(id: Int, userId: Int, action: String): JSONObject {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
        }
        return requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/listings/$safeId/$action?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * Approval sends no moderation_comment field at all.
     */
    fun approveListingChanges(listingId: Int, userId: Int) {
        postModerationChanges(listingId, userId, "approve", null)
    }

    fun rejectListingChanges(listingId: Int, userId: Int, comment: String) {
        postModerationChanges(listingId, userId, "reject", comment)
    }

    /**
     * Shared by approve and reject for pending edits on an already published listing, as opposed
     * to the moderation of a listing as a whole.
     */
    private fun postModerationChanges(listingId: Int, userId: Int, action: String, comment: String?) {
        val safeListingId = listingId.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            // Only null leaves the comment out, so a reject call with an empty string still sends
            // moderation_comment as "".
            if (comment != null) put("moderation_comment", comment)
        }
        requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/moderation/listings/$safeListingId/changes/$action?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /** Парсит ошибку API в человекочитаемый текст. */
    fun extractErrorMessage(error: Throwable, fallback: String): String {
        // Priority order: a "message" from the HTTP error body, then the login prompt for a 401,
        // then the no-connection text, then the fallback. For example, a 401 whose body is
        // {"message":"X"} returns "X".
        if (error is DirectoryApiHttpException) {
            val body = error.responseBody.trim()
            // Bodies that do not start with "{" (an HTML error page, for example) skip JSON
            // parsing entirely.
            if (body.startsWith("{")) {
                // A malformed JSON body is caught here and treated as having no message.
                val fromJson = runCatching { JSONObject(body).optString("message", "") }.getOrDefault("")
                if (fromJson.isNotBlank()) return fromJson
            }
            if (error.code == 401) {
                return "Войдите в аккаунт, чтобы продолжить"
            }
        }
        // Matched with is-checks, so subclasses of either exception also produce the no-connection
        // message.
        if (error is UnknownHostException || error is SocketTimeoutException) {
            return "Нет соединения с сервером"
        }
        return fallback
    }

    /**
     * Removes the listing's logo through a DELETE that carries a JSON body, sent the same way as
     * in deleteListingDraft.
     */
    fun deleteListingLogo(id: Int, userId: Int) {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
        }
        requestJson(
            method = "DELETE",
            url = "$BASE_DIRECTORY_URL/listings/$safeId/logo?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * Deletes the listing's photos with one DELETE; there is no photo id, so the endpoint path
     * alone decides which photos go.
     */
    fun deleteListingPhotos(id: Int, userId: Int) {
        val safeId = id.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
        }
        requestJson(
            method = "DELETE",
            url = "$BASE_DIRECTORY_URL/listings/$safeId/photos?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * Uploads a single photo as multipart form data under the field name "photo"; the response is
     * not read by this method.
     */
    fun uploadListingPhoto(
        listingId: Int,
        userId: Int,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        isCover: Boolean? = null,
        sortOrder: Int? = null,
    ) {
        val safeId = listingId.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        // Unset optional flags become empty strings and are then filtered out. With isCover=true
        // and sortOrder=null, only user_id and is_cover are sent, in that order.
        val formFields = linkedMapOf(
            "user_id" to uid.toString(),
            "is_cover" to isCover?.toString().orEmpty(),
            "sort_order" to sortOrder?.toString().orEmpty(),
        ).filterValues { it.isNotBlank() }

        requestMultipart(
            url = "$BASE_DIRECTORY_URL/listings/$safeId/photos?user_id=$uid",
            fileField = "photo",
            fileName = fileName,
            mimeType = mimeType,
            fileBytes = bytes,
            formFields = formFields,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * Uploads an image under the field name "image" and returns the URL that the server assigns to
     * it.
     */
    fun uploadListingImage(userId: Int, fileName: String, mimeType: String, bytes: ByteArray): String {
        val uid = userId.coerceAtLeast(1)
        val json = requestMultipart(
            url = "$BASE_DIRECTORY_URL/listings/upload-image?user_id=$uid",
            fileField = "image",
            fileName = fileName,
            mimeType = mimeType,
            fileBytes = bytes,
            formFields = mapOf("user_id" to uid.toString()),
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        // A missing or blank "url" in the response becomes an IllegalStateException instead of an
        // empty string.
        return json.optString("url", "")
            .ifBlank { throw IllegalStateException("Server did not return logo URL") }
    }

    /**
     * Submits a listing with the chosen tariff and returns the updated record.
     */
    fun submitListing(listingId: Int, userId: Int, tariffId: Int): DirectoryUserListingDto {
        val safeListingId = listingId.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            // A non-positive tariff id is sent as 1.
            put("tariff_id", tariffId.coerceAtLeast(1))
        }
        val submitted = requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/listings/$safeListingId/submit?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        return parseUserListing(submitted)
    }

    /**
     * Tries the mobile organizations endpoint first. It uses the cookie-authenticated cabinet
     * endpoint only when the mobile call yields nothing and a session cookie is available.
     */
    fun fetchUserOrganizations(userId: Int, sessionCookie: String?): List<DirectoryUserOrganizationDto> {
        val uid = userId.coerceAtLeast(1)
        // Any failure of the mobile call, including HTTP errors and parse errors, is swallowed and
        // treated as an empty result so that the fallback can run.
        val mobileItems = runCatching {
            val json = requestJson(
                method = "GET",
                url = "$BASE_DIRECTORY_URL/my-organizations?user_id=$uid",
                body = null,
                extraHeaders = mapOf("x-user-id" to uid.toString()),
            )
            val arr = json.optJSONArray("items") ?: JSONArray()
            buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val id = item.optInt("id", 0)
                    // Entries without a positive id are dropped, so an array of only invalid
                    // entries also triggers the fallback.
                    if (id <= 0) continue
                    // When the name key is absent, a placeholder that includes the id is used, for
                    // example "Организация #12".
                    val name = item.optString("name", "Организация #$id")
                    val canPublish = item.optBoolean("can_publish_directory_listing", false)
                    add(
                        DirectoryUserOrganizationDto(
                            id = id,
                            name = name,
                            canPublishDirectoryListing = canPublish,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())

        if (mobileItems.isNotEmpty()) {
            return mobileItems
        }

        // Unlike the mobile call, this request is not wrapped in runCatching, so its failures
        // propagate to the caller.
        if (!sessionCookie.isNullOrBlank()) {
            // The explicit Cookie header is applied after applySignedAuth in requestJson and
            // replaces any stored session cookie for this request.
            val json = requestJson(
                method = "GET",
                url = "https://directory-api.example/api/cabinet/organizations",
                body = null,
                extraHeaders = mapOf("Cookie" to sessionCookie),
            )
            // Accepts either "items" or "data", just as fetchTariffs does.
            val arr = json.optJSONArray("items") ?: json.optJSONArray("data") ?: JSONArray()
            return buildList(arr.length()) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val id = item.optInt("id", 0)
                    if (id <= 0) continue
                    val name = item.optString("name", "Организация #$id")
                    add(
                        DirectoryUserOrganizationDto(
                            id = id,
                            name = name,
                            canPublishDirectoryListing = true,
                        ),
                    )
                }
            }
        }

        // Reached only when the mobile call gave nothing and no session cookie was supplied.
        return emptyList()
    }

    /**
     * Reads the current user's moderation rights; every missing flag defaults to false.
     */
    fun fetchModerationAccess(userId: Int): DirectoryModeratorAccessDto {
        val uid = userId.coerceAtLeast(1)
        // The timestamp changes the URL on every call, which, together with the no-cache headers
        // and useCaches=false, keeps intermediate caches from returning stale rights.
        val cacheBuster = System.currentTimeMillis()
        val json = requestJson(
            method = "GET",
            url = "$BASE_DIRECTORY_URL/moderation/me?user_id=$uid&_ts=$cacheBuster",
            body = null,
            extraHeaders = mapOf(
                "x-user-id" to uid.toString(),
                "Cache-Control" to "no-cache, no-store, max-age=0",
                "Pragma" to "no-cache",
            ),
        )
        return DirectoryModeratorAccessDto(
            userId = json.optInt("user_id", uid),
            isModerator = json.optBoolean("is_moderator", false),
            canApprove = json.optBoolean("can_approve", false),
            isAdmin = json.optBoolean("is_admin", false),
        )
    }

    /**
     * Returns one page of listings for moderators, filtered by status.
     */
    fun fetchModerationListings(
        userId: Int,
        status: String = "on_moderation",
        limit: Int = 50,
        offset: Int = 0,
    ): List<DirectoryModerationListingDto> {
        val uid = userId.coerceAtLeast(1)
        // A blank status falls back to "on_moderation"; other values are inserted into the URL as
        // given.
        val safeStatus = status.trim().ifBlank { "on_moderation" }
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            method = "GET",
            url = "$BASE_DIRECTORY_URL/moderation/listings?user_id=$uid&status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
            body = null,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        val arr = json.optJSONArray("items") ?: JSONArray()
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { add(parseModerationListing(it)) }
            }
        }
    }

    /**
     * Same detail parser as fetchListingDetail, only through the moderation path.
     */
    fun fetchModerationListingDetail(listingId: Int, userId: Int): DirectoryListingDetailDto {
        val safeListingId = listingId.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val json = requestJson(
            method = "GET",
            url = "$BASE_DIRECTORY_URL/moderation/listings/$safeListingId?user_id=$uid",
            body = null,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
        return parseListingDetail(json)
    }

    /**
     * force_from_waiting is always present in the body and is false unless the caller sets it.
     */
    fun approveModerationListing(listingId: Int, userId: Int, forceFromWaiting: Boolean = false) {
        val safeListingId = listingId.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            put("force_from_waiting", forceFromWaiting)
        }
        requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/moderation/listings/$safeListingId/approve?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * The comment is sent exactly as given, with no trimming and no blank check.
     */
    fun rejectModerationListing(listingId: Int, userId: Int, moderationComment: String) {
        val safeListingId = listingId.coerceAtLeast(1)
        val uid = userId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", uid)
            put("moderation_comment", moderationComment)
        }
        requestJson(
            method = "POST",
            url = "$BASE_DIRECTORY_URL/moderation/listings/$safeListingId/reject?user_id=$uid",
            body = body,
            extraHeaders = mapOf("x-user-id" to uid.toString()),
        )
    }

    /**
     * Delegates entirely to NewsApi.resolveMediaUrl.
     */
    fun resolveMediaUrl(raw: String?): String? {
        return NewsApi.resolveMediaUrl(raw)
    }

    // ─── Парсинг без Gson ──────────────────────────────────────────────────

    private fun parseCategoriesArray(arr: JSONArray): List<DirectoryCategoryDto> {
        // Shared by fetchCategories; elements that are not objects are skipped.
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Missing numeric fields become 0 and missing strings become "", so a category
                // without an id is still returned, with id 0.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    DirectoryCategoryDto(
                        id = o.optInt("id", 0),
                        name = o.optString("name", ""),
                        slug = o.optString("slug", ""),
                        iconUrl = o.optNullableString("icon_url"),
                        sortOrder = o.optInt("sort_order", 0),
                        isOfficial = o.optBoolean("is_official", false),
                        canEdit = o.optBoolean("can_edit", false),
                    ),
                )
            }
        }
    }

    private fun parseSubcategoriesArray(arr: JSONArray): List<DirectorySubcategoryDto> {
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    DirectorySubcategoryDto(
                        id = o.optInt("id", 0),
                        categoryId = o.optInt("category_id", 0),
                        name = o.optString("name", ""),
                        slug = o.optString("slug", ""),
                        sortOrder = o.optInt("sort_order", 0),
                    ),
                )
            }
        }
    }

    /**
     * Also used for the available_tariffs list inside a renew preview.
     */
    private fun parseTariffsArray(arr: JSONArray): List<DirectoryTariffDto> {
        return buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(
                    DirectoryTariffDto(
                        id = o.optInt("id", 0),
                        name = o.optString("name", ""),
                        durationDays = o.optInt("duration_days", 0),
                        price = o.optInt("price", 0),
                        isPromoted = o.optBoolean("is_promoted", false),
                        isCurrent = o.optBoolean("is_current", false),
                    ),
                )
            }
        }
    }

    /**
     * Maps one listing row; unlike parseUserListing, it fills a blank status with "active".
     */
    private fun parseListingShort(o: JSONObject): DirectoryListingShortDto =
        DirectoryListingShortDto(
            id = o.optInt("id", 0),
            categoryId = o.optInt("category_id", 0),
            subcategoryId = o.optInt("subcategory_id", 0).takeIf { it > 0 },
            title = o.optString("title", ""),
            logoUrl = o.optNullableString("logo_url"),
            photoUrl = o.optNullableString("photo_url"),
            description = o.optNullableString("description"),
            phone = o.optNullableString("phone"),
            whatsapp = o.optNullableString("whatsapp"),
            telegram = o.optNullableString("telegram"),
            address = o.optNullableString("address"),
            isPromoted = o.optBoolean("is_promoted", false),
            status = o.optString("status", "active").ifBlank { "active" },
            isOwned = o.optBoolean("is_owned", false),
            workingHours = o.optNullableString("working_hours"),
            website = o.optNullableString("website"),
        )

    /**
     * Null input gives an empty map. JSON null values stay Kotlin null, while every other value is
     * stringified: 5 becomes "5", and a nested object becomes its JSON text.
     */
    private fun parsePendingChanges(obj: JSONObject?): Map<String, String?> {
        if (obj == null) return emptyMap()
        // A linked map keeps keys in the order that keys() yields them.
        val out = linkedMapOf<String, String?>()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            out[key] = if (obj.isNull(key)) null else obj.opt(key)?.toString()
        }
        return out
    }

    /**
     * Builds the full listing view, including owner analytics, tariff period and moderation charge
     * fields.
     */
    private fun parseListingDetail(o: JSONObject): DirectoryListingDetailDto {
        val photosArr = o.optJSONArray("photos") ?: JSONArray()
        val photos = buildList(photosArr.length()) {
            for (p in 0 until photosArr.length()) {
                // Trims each photo URL and drops blank ones; distinct then keeps the first
                // occurrence. ["a", " a ", "", "b"] gives ["a", "b"].
                val url = photosArr.optString(p, "").trim()
                if (url.isNotBlank()) add(url)
            }
        }.distinct()
        val ownerAnalyticsObj = o.optJSONObject("owner_analytics")
        // A missing owner_analytics object gives null rather than a block of zero counters.
        val ownerAnalytics = if (ownerAnalyticsObj != null) {
            DirectoryListingOwnerAnalyticsDto(
                viewsToday = ownerAnalyticsObj.optInt("views_today", 0),
                viewsWeek = ownerAnalyticsObj.optInt("views_week", 0),
                viewsTotal = ownerAnalyticsObj.optInt("views_total", 0),
                uniqueViewsToday = ownerAnalyticsObj.optInt("unique_views_today", 0),
                uniqueViewsWeek = ownerAnalyticsObj.optInt("unique_views_week", 0),
                uniqueViewsTotal = ownerAnalyticsObj.optInt("unique_views_total", 0),
                callClicksToday = ownerAnalyticsObj.optInt("call_clicks_today", 0),
                callClicksWeek = ownerAnalyticsObj.optInt("call_clicks_week", 0),
                callClicksTotal = ownerAnalyticsObj.optInt("call_clicks_total", 0),
            )
        } else {
            null
        }
        return DirectoryListingDetailDto(
            id = o.optInt("id", 0),
            categoryId = o.optInt("category_id", 0),
            subcategoryId = o.optInt("subcategory_id", 0).takeIf { it > 0 },
            categoryName = o.optJSONObject("directory_category")?.optNullableString("name"),
            subcategoryName = o.optJSONObject("directory_subcategory")?.optNullableString("name"),
            status = o.optString("status", "active").ifBlank { "active" },
            placementType = o.optString("placement_type", "individual").ifBlank { "individual" },
            organizationId = o.optInt("organization_id", 0).takeIf { it > 0 },
            title = o.optString("title", ""),
            logoUrl = o.optNullableString("logo_url"),
            photoUrl = o.optNullableString("photo_url"),
            photoUrls = photos,
            description = o.optNullableString("description"),
            phone = o.optNullableString("phone"),
            whatsapp = o.optNullableString("whatsapp"),
            telegram = o.optNullableString("telegram"),
            address = o.optNullableString("address"),
            advertiserType = o.optNullableString("advertiser_type"),
            advertiserName = o.optNullableString("advertiser_name"),
            advertiserInn = o.optNullableString("advertiser_inn"),
            isPromoted = o.optBoolean("is_promoted", false),
            isOwned = o.optBoolean("is_owned", false),
            ownerTariffName = o.optNullableString("owner_tariff_name"),
            tariffSnapshotName = o.optNullableString("tariff_snapshot_name"),
            tariffSnapshotDurationDays = if (o.has("duration_days_snapshot") && !o.isNull("duration_days_snapshot")) {
                o.optInt("duration_days_snapshot", 0)
            } else {
                null
            },
            ownerPeriodStartsAt = o.optNullableString("owner_period_starts_at"),
            ownerPeriodEndsAt = o.optNullableString("owner_period_ends_at"),
            ownerDaysLeft = if (o.has("owner_days_left") && !o.isNull("owner_days_left")) {
                o.optInt("owner_days_left", 0)
            } else {
                null
            },
            ownerAnalytics = ownerAnalytics,
            moderationComment = o.optNullableString("moderation_comment"),
            moderationChargeSource = o.optNullableString("moderation_charge_source"),
            moderationChargeBalance = if (o.has("moderation_charge_balance") && !o.isNull("moderation_charge_balance")) {
                o.optInt("moderation_charge_balance", 0)
            } else {
                null
            },
            moderationChargeAmount = if (o.has("moderation_charge_amount") && !o.isNull("moderation_charge_amount")) {
                o.optInt("moderation_charge_amount", 0)
            } else {
                null
            },
            moderationChargeEnoughTokens = if (o.has("moderation_charge_enough_tokens") && !o.isNull("moderation_charge_enough_tokens")) {
                o.optBoolean("moderation_charge_enough_tokens", false)
            } else {
                null
            },
            workingHours = o.optNullableString("working_hours"),
            website = o.optNullableString("website"),
            approvalState = o.optNullableString("approval_state"),
            pendingChanges = parsePendingChanges(o.optJSONObject("pending_changes")).mapValues { it.value.orEmpty() },
            canRenew = o.optBoolean("can_renew", false),
            canPay = o.optBoolean("can_pay", false),
            isOfficial = o.optBoolean("is_official", false),
            canEdit = o.optBoolean("can_edit", false),
        )
    }

    /**
     * Unlike the detail parser, a blank placement_type or status is kept as it is, and a missing
     * status becomes "".
     */
    private fun parseUserListing(o: JSONObject): DirectoryUserListingDto = DirectoryUserListingDto(
        id = o.optInt("id", 0),
        categoryId = o.optInt("category_id", 0),
        subcategoryId = o.optInt("subcategory_id", 0).takeIf { it > 0 },
        placementType = o.optString("placement_type", "individual"),
        organizationId = o.optInt("organization_id", 0).takeIf { it > 0 },
        title = o.optString("title", ""),
        description = o.optNullableString("description"),
        phone = o.optNullableString("phone"),
        whatsapp = o.optNullableString("whatsapp"),
        telegram = o.optNullableString("telegram"),
        address = o.optNullableString("address"),
        status = o.optString("status", ""),
        moderationComment = o.optNullableString("moderation_comment"),
        logoUrl = o.optNullableString("logo_url"),
        photoUrl = o.optNullableString("photo_url"),
        approvalState = o.optNullableString("approval_state"),
        hasPendingChanges = (o.optJSONObject("pending_changes")?.length() ?: 0) > 0,
        periodEndsAt = o.optJSONArray("directory_subscription")?.optJSONObject(0)?.optNullableString("ends_at"),
        periodState = o.optJSONArray("directory_subscription")?.optJSONObject(0)?.optNullableString("status"),
    )

    /**
     * Reads the owner name from a nested object under a long relation key and joins it as "last
     * first".
     */
    private fun parseModerationListing(o: JSONObject): DirectoryModerationListingDto {
        val category = o.optJSONObject("directory_category")
        val subcategory = o.optJSONObject("directory_subcategory")
        val owner = o.optJSONObject("user_directory_listing_owner_user_idTouser")
        // Last "A" with first "B" gives "A B", only a first name gives "B", and two blank names
        // give null.
        val ownerName = buildString {
            val lastName = (owner?.optString("last_name", "") ?: "").trim()
            val firstName = (owner?.optString("first_name", "") ?: "").trim()
            if (lastName.isNotBlank()) append(lastName)
            if (firstName.isNotBlank()) {
                // The space is added only when a last name was already appended, which avoids a
                // leading space.
                if (isNotEmpty()) append(' ')
                append(firstName)
            }
        }.takeIf { it.isNotBlank() }
        val organizationName = o.optJSONObject("organization")?.optNullableString("name")
        return DirectoryModerationListingDto(
            id = o.optInt("id", 0),
            title = o.optString("title", "").ifBlank { "Карточка" },
            status = o.optString("status", "").ifBlank { "on_moderation" },
            categoryName = category?.optNullableString("name"),
            subcategoryName = subcategory?.optNullableString("name"),
            ownerName = ownerName,
            organizationName = organizationName,
            createdAt = o.optNullableString("created_at"),
            logoUrl = o.optNullableString("logo_url"),
            photoUrl = o.optNullableString("photo_url"),
            tariffName = o.optNullableString("owner_tariff_name")
                ?: o.optNullableString("tariff_snapshot_name"),
            tariffDurationDays = if (o.has("duration_days_snapshot") && !o.isNull("duration_days_snapshot")) {
                o.optInt("duration_days_snapshot", 0)
            } else {
                null
            },
            periodEndsAt = o.optNullableString("owner_period_ends_at")
                ?: o.optNullableString("period_ends_at"),
            pendingFields = parsePendingChanges(o.optJSONObject("pending_changes")).keys.toList(),
        )
    }

    /**
     * Shared by fetchListingRenewPreview and renewListing.
     */
    private fun parseListingRenewPreview(obj: JSONObject): DirectoryListingRenewPreviewDto {
        val availableArr = obj.optJSONArray("available_tariffs")
        // A missing available_tariffs key gives an empty list.
        val availableTariffs = if (availableArr != null) parseTariffsArray(availableArr) else emptyList()
        // Defaults: a blank tariff name becomes "-", currency "RUB", charge source "user_tokens",
        // and currentTariffAvailable is true when absent.
        return DirectoryListingRenewPreviewDto(
            listingId = obj.optInt("listing_id", 0),
            subscriptionId = obj.optInt("subscription_id", 0),
            tariffId = obj.optInt("tariff_id", 0),
            tariffName = obj.optString("tariff_name", "").ifBlank { "-" },
            durationDays = obj.optInt("duration_days", 0),
            price = obj.optInt("price", 0),
            currency = obj.optString("currency", "RUB").ifBlank { "RUB" },
            chargeSource = obj.optString("charge_source", "user_tokens").ifBlank { "user_tokens" },
            balance = obj.optInt("balance", 0),
            enoughTokens = obj.optBoolean("enough_tokens", false),
            periodStartsAt = obj.optNullableString("period_starts_at"),
            periodEndsAt = obj.optNullableString("period_ends_at"),
            newPeriodEndsAt = obj.optNullableString("new_period_ends_at"),
            daysLeft = obj.optInt("days_left", 0),
            isPromoted = obj.optBoolean("is_promoted", false),
            currentTariffId = obj.optInt("current_tariff_id", 0),
            currentTariffAvailable = obj.optBoolean("current_tariff_available", true),
            availableTariffs = availableTariffs,
        )
    }

    /** GET-запрос, ответ разбирается как JSON без Gson. */
    private fun getJson(url: String, extraHeaders: Map<String, String> = emptyMap()): JSONObject =
        requestJson("GET", url, null, extraHeaders)

    /**
     * Shared transport for every JSON call. Success returns a JSONObject; a non-2xx status throws
     * DirectoryApiHttpException carrying the status code and body text.
     */
    private fun requestJson(
        method: String,
        url: String,
        body: JSONObject?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): JSONObject {
        // Only HTTP URLs are accepted here, because the cast to HttpURLConnection fails for any
        // other scheme.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            // Turns off the connection-level response cache, so every call reaches the network.
            useCaches = false
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            setRequestProperty("Accept", "application/json")
        }
        // Credentials are set before extraHeaders, so an extra header with the same name, such as
        // Cookie, replaces the stored value.
        applySignedAuth(conn)
        if (body != null) {
            // Enabling output is required before getOutputStream can be used; GET calls pass a
            // null body and skip this step.
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        extraHeaders.forEach { (key, value) ->
            conn.setRequestProperty(key, value)
        }
        // The body is written inside the try block, so a failed write still reaches finally and
        // disconnects.
        return try {
            if (body != null) {
                val payload = body.toString().toByteArray(StandardCharsets.UTF_8)
                conn.outputStream.use { it.write(payload) }
            }
            // Reading responseCode sends the request if it has not been sent yet, and it blocks
            // until headers arrive or the read timeout fires.
            val code = conn.responseCode
            val text = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // Error responses are read from errorStream, which can be null; in that case the
                // error text is empty.
                conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            if (code !in 200..299) {
                // Runs before the exception is thrown, so AppUpdateGate sees every non-2xx
                // response and its body first.
                AppUpdateGate.maybeTrigger(code, text)
                throw DirectoryApiHttpException(code, text)
            }
            val trimmed = text.trim()
            // A top-level array response is wrapped as {"items": [...]}, so callers can read
            // "items" whatever the response shape.
            if (trimmed.startsWith("[")) {
                JSONObject().put("items", JSONArray(trimmed))
            } else {
                // An empty body becomes {}; any other text that is not JSON makes the JSONObject
                // constructor throw.
                JSONObject(trimmed.ifBlank { "{}" })
            }
        } finally {
            // Runs after both success and failure, so no connection is left open.
            conn.disconnect()
        }
    }

    /**
     * Sends one file plus text fields as multipart/form-data; the response handling matches
     * requestJson.
     */
    private fun requestMultipart(
        url: String,
        fileField: String,
        fileName: String,
        mimeType: String,
        fileBytes: ByteArray,
        formFields: Map<String, String>,
        extraHeaders: Map<String, String> = emptyMap(),
    ): JSONObject {
        // A random UUID in the boundary makes it unlikely to appear inside the file bytes, where
        // it would cut the part short.
        val boundary = "----directory${UUID.randomUUID()}"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            // Output is always enabled, because every multipart call has a body.
            doOutput = true
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        // Same header order as requestJson: fixed headers, then credentials, then extraHeaders.
        applySignedAuth(conn)
        extraHeaders.forEach { (key, value) ->
            conn.setRequestProperty(key, value)
        }
        return try {
            // writeBytes keeps only the low byte of each char, so it is used for the boundary and
            // fixed header text. Field values and the file-name line are encoded as UTF-8
            // explicitly.
            DataOutputStream(conn.outputStream).use { output ->
                formFields.forEach { (name, value) ->
                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    output.write(value.toByteArray(StandardCharsets.UTF_8))
                    output.writeBytes("\r\n")
                }
                // The file part always comes after every text field.
                output.writeBytes("--$boundary\r\n")
                output.write(
                    "Content-Disposition: form-data; name=\"$fileField\"; filename=\"$fileName\"\r\n".toByteArray(StandardCharsets.UTF_8),
                )
                output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                output.write(fileBytes)
                // The trailing "--" after the boundary closes the multipart body; without it the
                // server cannot find where the body ends.
                output.writeBytes("\r\n--$boundary--\r\n")
                output.flush()
            }
            // Read only after the output stream has been closed, so the whole body is sent before
            // waiting for the response.
            val code = conn.responseCode
            val text = if (code in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            if (code !in 200..299) {
                AppUpdateGate.maybeTrigger(code, text)
                throw DirectoryApiHttpException(code, text)
            }
            // Empty and array responses get the same normalization as in requestJson.
            val trimmed = text.trim()
            if (trimmed.startsWith("[")) {
                JSONObject().put("items", JSONArray(trimmed))
            } else {
                JSONObject(trimmed.ifBlank { "{}" })
            }
        } finally {
            conn.disconnect()
        }
    }
}
