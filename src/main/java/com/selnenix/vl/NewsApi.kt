/*
 * Fetches news pages and single news items from the portal's mobile news endpoint over HTTP GET
 * and maps the JSON to NewsPageDto and NewsItemDto. fetchNews and fetchNewsDetail build the URL
 * and pass it to getJson. getJson sends the mobile headers, throws on any non-2xx status and
 * returns the parsed body. parseNewsItem then maps each object field by field, with defaults.
 * resolveMediaUrl stands apart: it turns relative or protocol-relative media paths into absolute
 * URLs. The object keeps no mutable state, and every request opens and closes its own connection.
 */
package com.selnenix.vl

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object NewsApi {
    private const val BASE_NEWS_URL = "https://portal.example/api/mobile/news"
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"
    private const val MEDIA_BASE_URL = "https://portal.example"

    fun fetchNews(limit: Int = 20, cursor: String? = null, serviceCityId: Int = 0): NewsPageDto {
        // The limit is clamped so the query always carries one in range, e.g. 0 becomes 1 and 500
        // becomes 100.
        val safeLimit = limit.coerceIn(1, 100)
        val query = buildString {
            append("?limit=")
            append(safeLimit)
            if (serviceCityId > 0) {
                append("&service_city_id=")
                append(serviceCityId)
            }
            if (!cursor.isNullOrBlank()) {
                append("&cursor=")
                // The cursor is encoded in UTF-8 so that characters such as &, = or + inside it
                // can't split the query string.
                append(URLEncoder.encode(cursor, Charsets.UTF_8.name()))
            }
        }
        val responseJson = getJson("$BASE_NEWS_URL$query")
        val items = responseJson.optJSONArray("items") ?: JSONArray()
        val news = buildList {
            for (index in 0 until items.length()) {
                // Entries that are not JSON objects are skipped instead of failing the whole page.
                val item = items.optJSONObject(index) ?: continue
                add(parseNewsItem(item))
            }
        }
        // A missing or blank next_cursor becomes null, so callers get a single marker for the last
        // page.
        return NewsPageDto(
            items = news,
            nextCursor = responseJson.optString("next_cursor", "").takeIf { it.isNotBlank() }
        )
    }

    /**
     * The city filter is added only for a positive id, and errors from getJson propagate
     * unchanged.
     */
    fun fetchNewsDetail(newsId: Int, serviceCityId: Int = 0): NewsItemDto {
        val cityQuery = if (serviceCityId > 0) "?service_city_id=$serviceCityId" else ""
        return parseNewsItem(getJson("$BASE_NEWS_URL/$newsId$cityQuery"))
    }

    fun resolveMediaUrl(raw: String?): String? {
        val clean = raw?.trim().orEmpty()
        if (clean.isBlank()) return null
        val lower = clean.lowercase()
        if (lower == "undefined" || lower == "none" || lower == "null") return null
        return when {
            clean.startsWith("https://", ignoreCase = true) ||
                clean.startsWith("http://", ignoreCase = true) -> clean
            clean.startsWith("//") -> "https:$clean"
            clean.startsWith("/") -> "$MEDIA_BASE_URL$clean"
            else -> "$MEDIA_BASE_URL/$clean"
        }
    }

    /**
     * Timeouts and headers must be set before responseCode is read, because that read sends the
     * request. On a non-2xx status the body comes from errorStream, or is empty when there is
     * none. It is passed to AppUpdateGate.maybeTrigger before an IllegalStateException carrying
     * the code and body is thrown. The finally block disconnects in every case.
     */
    private fun getJson(url: String): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = false
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.75")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10575")
        }
        return try {
            val code = connection.responseCode
            val raw = if (code in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (code !in 200..299) {
                AppUpdateGate.maybeTrigger(code, raw)
                throw IllegalStateException("HTTP $code: $raw")
            }
            JSONObject(raw)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Gallery entries are trimmed and blank ones are dropped. Missing id and priority become 0,
     * and title and preview become empty. Blank content, cover and date become null.
     */
    private fun parseNewsItem(item: JSONObject): NewsItemDto {
        val galleryJson = item.optJSONArray("gallery") ?: JSONArray()
        val gallery = mutableListOf<String>()
        for (index in 0 until galleryJson.length()) {
            val value = galleryJson.optString(index, "").trim()
            if (value.isNotBlank()) {
                gallery += value
            }
        }

        return NewsItemDto(
            id = item.optInt("id", 0),
            title = item.optString("title", ""),
            previewText = item.optString("preview_text", ""),
            content = item.optString("content", "").takeIf { it.isNotBlank() },
            coverImageUrl = item.optString("cover_image_url", "").takeIf { it.isNotBlank() },
            gallery = gallery,
            publishedAt = item.optString("published_at", "").takeIf { it.isNotBlank() },
            priority = item.optInt("priority", 0),
            sourceName = item.optNullableNewsString("source_name"),
            sourceUrl = item.optNullableNewsString("source_url")
        )
    }

    /**
     * Places a storefront order through the portal's public food orders endpoint (the user id goes
     * in x-user-id). Blank comment and address and a missing zone or time are left out.
     */
    fun createFoodCustomerPublicOrder(
        userId: Int,
        storefrontId: Int,
        comment: String?,
        deliveryAddress: String?,
        deliveryMethod: String,
        courierDeliveryZoneId: Int?,
        scheduledFor: String?,
        items: List<FoodCustomerOrderItemPayload>,
    ): FoodCustomerPublicOrderDto {
        val body = JSONObject()
            .put("storefront_id", storefrontId)
            .put("delivery_method", deliveryMethod)
            .put("items", JSONArray(items.map { JSONObject().put("product_catalog_item_id", it.productCatalogItemId).put("quantity", it.quantity) }))
        comment?.takeIf { it.isNotBlank() }?.let { body.put("comment", it) }
        deliveryAddress?.takeIf { it.isNotBlank() }?.let { body.put("delivery_address", it) }
        courierDeliveryZoneId?.let { body.put("courier_delivery_zone_id", it) }
        scheduledFor?.let { body.put("scheduled_for", it) }
        val connection = (URL("$MEDIA_BASE_URL/api/mobile/food/public-orders").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("x-user-id", userId.toString())
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.75")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10575")
        }
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                AppUpdateGate.maybeTrigger(code, raw)
                // The server's message is what the cart shows.
                throw IllegalStateException(runCatching { JSONObject(raw).optString("message") }.getOrNull()?.ifBlank { null } ?: "HTTP $code")
            }
            val order = JSONObject(raw)
            return FoodCustomerPublicOrderDto(
                id = order.optInt("id"),
                number = order.optString("number"),
                totalAmount = order.optInt("total_amount"),
                storeDisplayName = order.optNullableNewsString("store_display_name"),
            )
        } finally {
            connection.disconnect()
        }
    }

    /** A missing key, JSON null, a blank value and the text "null" all give null. */
    private fun JSONObject.optNullableNewsString(key: String): String? =
        optString(key, "").trim().takeUnless { isNull(key) || it.isBlank() || it.equals("null", ignoreCase = true) }
}
