/*
 * Wraps the seller-side food HTTP API in one singleton object. Each public method clamps its ids
 * to at least 1, builds a query string or JSON body, and sends it through requestJson, or through
 * uploadMultipart for the one file upload. Lenient parsers then map the reply to DTOs, turning
 * missing or malformed fields into defaults. Credentials live in the volatile signedAuth:
 * syncSignedAuth fills it, clearSignedAuth resets it, and both HTTP helpers read it on every call,
 * so it must be synced before authenticated calls. Non-2xx replies become
 * FoodSellerApiHttpException, and every call blocks its thread on network I/O.
 */
package com.selnenix.vl

import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.toJson
import com.selnenix.vl.auth.AuthRepository
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The only mutable state in this object is signedAuth; everything else is constants, so concurrent
 * callers share nothing but the credentials pair.
 */
object FoodSellerApi {

    private const val BASE_URL = "https://zato-kupol.ru/api/seller/food"
    private const val NEWS_URL = "https://zato-kupol.ru/api/mobile/food/seller/news"
    /**
     * Used separately for the connect timeout and the read timeout. A slow call can therefore
     * block for about 16 seconds, plus the time spent writing the body, before a timeout exception
     * surfaces.
     */
    private const val NETWORK_TIMEOUT_MS = 8000
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    /**
     * Marked volatile so that a pair written by syncSignedAuth on one thread is seen by requests
     * running on other threads. The whole immutable pair is replaced in one write, so a reader
     * never gets a token from one sync and a cookie from another.
     */
    @Volatile
    private var signedAuth: SignedAuth = SignedAuth()

    /**
     * Reads both credentials from the repository and publishes them as the new shared pair.
     * Requests that already took their snapshot of signedAuth keep the old pair; later requests
     * use the new one.
     */
    fun syncSignedAuth(authRepository: AuthRepository): SignedAuth {
        // A token that is missing or becomes empty after trimming is stored as null. This keeps
        // requestJson from sending an empty Bearer header. The cookie is stored exactly as the
        // repository resolves it.
        val stored = SignedAuth(
            bearerToken = authRepository.getAccessToken()?.trim()?.takeIf { it.isNotBlank() },
            sessionCookie = authRepository.resolveWebSessionCookie()
        )
        signedAuth = stored
        // Returns the same instance it stored, so the caller can check whether either credential
        // is present without reading the private field.
        return stored
    }

    /**
     * After this call requestJson sends Authorization or Cookie only when a caller passes explicit
     * credentials, and uploadMultipart sends neither.
     */
    fun clearSignedAuth() {
        signedAuth = SignedAuth()
    }

    /**
     * Immutable credentials snapshot. A null or blank field means the matching header is left out
     * of the request.
     */
    data class SignedAuth(
        val bearerToken: String? = null,
        val sessionCookie: String? = null
    )

    /**
     * Returns null in two cases: requestJson yields null because the success body was blank or not
     * JSON, or the body is an empty object. Any other object is mapped by parseStorefront. A zero
     * or negative organization id is sent as 1.
     */
    fun getStorefront(organizationId: Int, userId: Int): FoodSellerStorefrontDto? {
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/storefront?organization_id=${organizationId.coerceAtLeast(1)}",
            userId = userId,
            body = null
        ) ?: return null
        /**
         * An empty object is treated like no storefront at all. Parsing it would instead produce a
         * storefront with id 0 and default fields.
         */
        if (response.length() == 0) return null
        return parseStorefront(response)
    }

    /**
     * Unlike most calls here, this method lets the caller pass a token or cookie that overrides
     * the stored pair for this one request. Blank explicit values fall back to signedAuth inside
     * requestJson.
     */
    fun getOrganizationFinance(
        organizationId: Int,
        userId: Int,
        bearerToken: String? = null,
        sessionCookie: String? = null
    ): FoodSellerOrganizationFinanceDto {
        // This method never returns null. A null reply becomes an empty object, so every field
        // below takes its default.
        val root = requestJson(
            method = "GET",
            url = "$BASE_URL/organization-finance?organization_id=${organizationId.coerceAtLeast(1)}",
            userId = userId,
            body = null,
            bearerToken = bearerToken,
            sessionCookie = sessionCookie
        ) ?: JSONObject()
        // Negative amounts from the server are read as 0. The organization id falls back to the
        // requested id after clamping. For example, a request for -4 goes out as 1, and 1 is
        // reported back if the reply has no organization_id.
        return FoodSellerOrganizationFinanceDto(
            organizationId = root.optInt("organization_id", organizationId.coerceAtLeast(1)),
            tokens = root.optInt("tokens", 0).coerceAtLeast(0),
            postpayEnabled = root.optBoolean("postpay_enabled", false),
            postpayLimit = root.optInt("postpay_limit", 0).coerceAtLeast(0),
            postpayDebt = root.optInt("postpay_debt", 0).coerceAtLeast(0),
            creditAvailable = root.optInt("credit_available", 0).coerceAtLeast(0),
            totalAvailableForOrgServices = root.optInt("total_available_for_org_services", 0).coerceAtLeast(0)
        )
    }

    fun getOrganizationFinanceHistory(
        organizationId: Int,
        userId: Int,
        limit: Int = 50,
        offset: Int = 0,
        bearerToken: String? = null,
        sessionCookie: String? = null
    ): List<FoodSellerOrgFinanceOpDto> {
        // Paging values are clamped before they reach the URL. A limit of 0 becomes 1, a limit of
        // 500 becomes 100, and an offset of -10 becomes 0.
        val root = requestJson(
            method = "GET",
            url = buildString {
                append(BASE_URL)
                append("/organization-finance-history?organization_id=")
                append(organizationId.coerceAtLeast(1))
                append("&limit=")
                append(limit.coerceIn(1, 100))
                append("&offset=")
                append(offset.coerceAtLeast(0))
            },
            userId = userId,
            body = null,
            bearerToken = bearerToken,
            sessionCookie = sessionCookie
        ) ?: return emptyList()
        // The items array is present both when the server returns an object with items and when it
        // returns a bare array, because requestJson wraps a bare array under that key.
        val arr = root.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                val obj = arr.optJSONObject(i) ?: continue
                // delta is kept as sent, so negative values survive; debt_after is floored at 0.
                // Missing text fields become empty strings rather than null.
                add(
                    FoodSellerOrgFinanceOpDto(
                        id = obj.optInt("id", 0),
                        createdAt = obj.optString("created_at", ""),
                        kind = obj.optString("kind", ""),
                        description = obj.optString("description", ""),
                        delta = obj.optInt("delta", 0),
                        debtAfter = obj.optInt("debt_after", 0).coerceAtLeast(0)
                    )
                )
            }
        }
    }

    /**
     * Reads only the first 100 campaigns, because limit and offset are fixed in the URL.
     */
    fun fetchQrCampaigns(organizationId: Int, userId: Int): FoodSellerQrCampaignPageDto {
        val root = requestJson(
            method = "GET",
            url = "$BASE_URL/qr-ads/campaigns?organization_id=${organizationId.coerceAtLeast(1)}&limit=100&offset=0",
            userId = userId,
            body = null
        ) ?: JSONObject()
        // A missing items array yields an empty campaign list, not an error.
        val array = root.optJSONArray("items") ?: JSONArray()
        val storefront = root.optJSONObject("storefront")
        val campaigns = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseQrCampaign(item))
            }
        }
        // total falls back to the number of entries in this page's array, including any that were
        // skipped. The timezone comes from the nested storefront object; a blank value falls back
        // to the same fixed default used by parseQrCampaign.
        return FoodSellerQrCampaignPageDto(
            items = campaigns,
            total = root.optInt("total", array.length()),
            timezone = storefront?.optString("service_city_timezone", "Europe/Moscow")
                ?.takeIf { it.isNotBlank() } ?: "Europe/Moscow",
            serverNow = root.optNullableString("server_now")
        )
    }

    fun fetchQrCampaignReport(
        organizationId: Int,
        userId: Int,
        campaignId: Int,
        dateFrom: String? = null,
        dateTo: String? = null,
        granularity: String = "day"
    ): FoodSellerQrReportDto {
        // Granularity is sent as hour only for the exact lowercase string "hour". Any other value,
        // such as "HOUR" or "week", is sent as day.
        val params = mutableListOf(
            "organization_id=${organizationId.coerceAtLeast(1)}",
            "granularity=${granularity.takeIf { it == "hour" } ?: "day"}"
        )
        // Dates are trimmed. A blank date is dropped from the query, so passing "" behaves the
        // same as passing null.
        dateFrom?.trim()?.takeIf { it.isNotBlank() }?.let { params += "date_from=$it" }
        dateTo?.trim()?.takeIf { it.isNotBlank() }?.let { params += "date_to=$it" }
        // The campaign id is clamped to at least 1 and placed in the path. The collected
        // parameters are joined with & after the question mark.
        val root = requestJson(
            method = "GET",
            url = "$BASE_URL/qr-ads/campaigns/${campaignId.coerceAtLeast(1)}?${params.joinToString("&")}",
            userId = userId,
            body = null
        ) ?: JSONObject()
        // A null reply is parsed as an empty object, so the report still comes back, with a
        // placeholder campaign and zero counts.
        return parseQrReport(root)
    }

    @Throws(JSONException::class)
    fun upsertStorefront(
        organizationId: Int,
        userId: Int,
        title: String,
        description: String?,
        isActive: Boolean,
        isOpen: Boolean,
        minEtaMinutes: Int,
        maxEtaMinutes: Int,
        workingHours: List<FoodWorkingHoursDto>,
        courierWaitFreeMinutes: Int? = null,
        courierWaitPaidEnabled: Boolean? = null,
        courierWaitPaidTokensPerMinute: Int? = null,
        courierWaitArrivalQrEnabled: Boolean? = null
    ): FoodSellerStorefrontDto {
        // The body always carries every core storefront field, so this PUT writes the full set
        // each time. It also declares JSONException, which put can throw.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("title", title.trim())
            put("description", description?.trim().orEmpty())
            put("is_active", isActive)
            put("is_open", isOpen)
            // Delivery and pickup support are always sent as true; this method has no parameter to
            // change them.
            put("supports_delivery", true)
            put("supports_pickup", true)
            // The lower ETA bound is at least 1, and the upper bound is never below the clamped
            // lower bound. For example, min 0 with max 0 is sent as 1 and 1, and min 30 with max
            // 20 is sent as 30 and 30.
            put("min_eta_minutes", minEtaMinutes.coerceAtLeast(1))
            put("max_eta_minutes", maxEtaMinutes.coerceAtLeast(minEtaMinutes.coerceAtLeast(1)))
            // The four courier-wait fields are added only when they are non-null. A null argument
            // therefore leaves that key out of the body entirely.
            if (courierWaitFreeMinutes != null) {
                // Free waiting minutes are limited to 0..1440, which is one day in minutes. Paid
                // tokens per minute below are limited to 0..1000.
                put("courier_wait_free_minutes", courierWaitFreeMinutes.coerceIn(0, 1440))
            }
            if (courierWaitPaidEnabled != null) {
                put("courier_wait_paid_enabled", courierWaitPaidEnabled)
            }
            if (courierWaitPaidTokensPerMinute != null) {
                put(
                    "courier_wait_paid_tokens_per_minute",
                    courierWaitPaidTokensPerMinute.coerceIn(0, 1000)
                )
            }
            if (courierWaitArrivalQrEnabled != null) {
                put("courier_wait_arrival_qr_enabled", courierWaitArrivalQrEnabled)
            }
            put(
                "working_hours",
                JSONArray().apply {
                    workingHours.forEach { item ->
                        put(
                            JSONObject().apply {
                                put("day_of_week", item.dayOfWeek)
                                put("is_closed", item.isClosed)
                                // JSONObject.NULL is needed here because put with a Kotlin null
                                // removes the key. Without it, an open day with no time would lose
                                // the field instead of sending an explicit null.
                                if (item.openTime == null) {
                                    put("open_time", JSONObject.NULL)
                                } else {
                                    put("open_time", item.openTime)
                                }
                                if (item.closeTime == null) {
                                    put("close_time", JSONObject.NULL)
                                } else {
                                    put("close_time", item.closeTime)
                                }
                            }
                        )
                    }
                }
            )
        }
        // The PUT reply is parsed as the saved storefront. If the reply is blank, parseStorefront
        // receives an empty object and returns a storefront with id 0.
        val response = requestJson(
            method = "PUT",
            url = "$BASE_URL/storefront",
            userId = userId,
            body = body
        ) ?: JSONObject()
        return parseStorefront(response)
    }

    fun fetchCategories(organizationId: Int, userId: Int): List<FoodSellerCategoryDto> {
        // Reads only the first 100 categories. The same pattern in fetchProducts reads only the
        // first 100 products.
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/categories?organization_id=${organizationId.coerceAtLeast(1)}&limit=100&offset=0",
            userId = userId,
            body = null
        )
        // A null reply, or a reply without items, yields an empty list.
        val json = response ?: JSONObject()
        val array = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseCategory(item))
            }
        }
    }

    fun createCategory(
        organizationId: Int,
        userId: Int,
        name: String,
        sortOrder: Int = 0,
        isActive: Boolean = true
    ): FoodSellerCategoryDto {
        // The name is trimmed, a negative sort order is sent as 0, and the organization id is
        // clamped to at least 1. A blank reply is parsed as a category with id 0 and a fallback
        // name.
        val response = requestJson(
            method = "POST",
            url = "$BASE_URL/categories",
            userId = userId,
            body = JSONObject().apply {
                put("organization_id", organizationId.coerceAtLeast(1))
                put("name", name.trim())
                put("sort_order", sortOrder.coerceAtLeast(0))
                put("is_active", isActive)
            }
        ) ?: JSONObject()
        return parseCategory(response)
    }

    fun fetchProducts(organizationId: Int, userId: Int): List<FoodSellerProductDto> {
        // Same shape as fetchCategories. It makes one GET for the first 100 products, turns a null
        // reply into an empty list, and maps each object through parseProduct.
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/products?organization_id=${organizationId.coerceAtLeast(1)}&limit=100&offset=0",
            userId = userId,
            body = null
        )
        val json = response ?: JSONObject()
        val array = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseProduct(item))
            }
        }
    }

    fun fetchBundles(
        organizationId: Int,
        storefrontId: Int,
        userId: Int
    ): List<FoodSellerBundleSummaryDto> {
        // Both the organization and storefront ids are clamped to at least 1. status=all and
        // limit=100 are fixed in the URL, with no offset.
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/bundles?organization_id=${organizationId.coerceAtLeast(1)}&storefront_id=${storefrontId.coerceAtLeast(1)}&status=all&limit=100",
            userId = userId,
            body = null
        )
        val json = response ?: JSONObject()
        val array = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A bundle with no groups array gets an empty group list.
                val groupsArray = item.optJSONArray("groups") ?: JSONArray()
                // price is null when bundle_price is missing or JSON null, which keeps "no price"
                // separate from a price of 0. Each group becomes a pair of the group name and the
                // product names inside it.
                add(
                    FoodSellerBundleSummaryDto(
                        id = item.optInt("id"),
                        title = item.optString("title"),
                        bundleType = item.optString("bundle_type"),
                        pricingMode = item.optString("pricing_mode"),
                        price = if (item.isNull("bundle_price")) null else item.optInt("bundle_price"),
                        isActive = item.optBoolean("is_active"),
                        effectiveStatus = item.optString("effective_status"),
                        groups = buildList {
                            for (groupIndex in 0 until groupsArray.length()) {
                                val group = groupsArray.optJSONObject(groupIndex) ?: continue
                                add(
                                    group.optString("name") to buildList {
                                        val groupItems = group.optJSONArray("items") ?: JSONArray()
                                        for (productIndex in 0 until groupItems.length()) {
                                            val itemObj = groupItems.optJSONObject(productIndex) ?: continue
                                            // Items without a nested product object, or with a
                                            // blank product name, are left out of the group's name
                                            // list.
                                            val productName = itemObj.optJSONObject("product")?.optString("name").orEmpty()
                                            if (productName.isNotBlank()) add(productName)
                                        }
                                    }
                                )
                            }
                        }
                    )
                )
            }
        }
    }

    fun fetchAdvancedProduct(
        productId: Int,
        organizationId: Int,
        storefrontId: Int,
        userId: Int
    ): FoodSellerAdvancedProductDto {
        // The product, organization and storefront ids are each clamped to at least 1. A null
        // reply becomes an empty object, so prices read as 0 and the configuration is empty.
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/products-workspace/${productId.coerceAtLeast(1)}/advanced?organization_id=${organizationId.coerceAtLeast(1)}&storefront_id=${storefrontId.coerceAtLeast(1)}",
            userId = userId,
            body = null
        ) ?: JSONObject()
        // The variants and modifier groups are read from the same top-level object as the prices,
        // not from a nested key.
        return FoodSellerAdvancedProductDto(
            basePrice = response.optInt("base_price"),
            displayPrice = response.optInt("display_price"),
            isAdvanced = response.optBoolean("is_advanced"),
            configuration = parseAdvancedConfiguration(response)
        )
    }

    // It covers seller notifications,
    // seller settings, finance rules and previews, and product creation and image upload.
    fun fetchNotifications(organizationId: Int, userId: Int, unreadOnly: Boolean = false, limit: Int = 50, offset: Int = 0): FoodSellerNotificationsPageDto {
        // unreadOnly chooses between the unread and all filters. limit is clamped to 1..100 and
        // offset to at least 0, so limit 0 requests one item.
        val root = requestJson(
            "GET",
            "https://seller.example/api/seller/food/notifications?organization_id=${organizationId.coerceAtLeast(1)}&filter=${if (unreadOnly) "unread" else "all"}&limit=${limit.coerceIn(1, 100)}&offset=${offset.coerceAtLeast(0)}",
            userId,
            null,
        ) ?: JSONObject()
        val items = root.optJSONArray("items") ?: JSONArray()
        return FoodSellerNotificationsPageDto(
            items = buildList {
                for (i in 0 until items.length()) {
                    // Entries that are not objects are skipped before mapping.
                    val item = items.optJSONObject(i) ?: continue
                    // entity_id of 0 or below becomes null, and blank texts become null. isRead is
                    // true only when read_at exists and is not JSON null, because isNull also
                    // reports a missing key as null.
                    add(
                        FoodSellerNotificationDto(
                            id = item.optInt("id"),
                            type = item.optString("type"),
                            title = item.optString("title"),
                            body = item.optString("body"),
                            entityType = item.optString("entity_type").ifBlank { null },
                            entityId = item.optInt("entity_id").takeIf { it > 0 },
                            deepLink = item.optString("deep_link").ifBlank { null },
                            createdAt = item.optString("created_at").ifBlank { null },
                            isRead = !item.isNull("read_at"),
                        ),
                    )
                }
            },
            total = root.optInt("total"),
            unreadCount = root.optInt("unread_count"),
            hasMore = root.optBoolean("has_more"),
        )
    }

    fun fetchNotificationUnreadCount(organizationId: Int, userId: Int): Int {
        // Reads only unread_count. A blank reply, or a reply without that key, gives 0.
        val root = requestJson("GET", "https://seller.example/api/seller/food/notifications/unread-count?organization_id=${organizationId.coerceAtLeast(1)}", userId, null) ?: JSONObject()
        return root.optInt("unread_count")
    }

    @Throws(JSONException::class)
    fun markNotificationRead(notificationId: Int, organizationId: Int, userId: Int, isRead: Boolean) {
        // The reply is discarded. Success means only that no exception was thrown, and an HTTP
        // error arrives as FoodSellerApiHttpException. The notification id is clamped to at least
        // 1 in the path.
        requestJson(
            "PATCH",
            "https://seller.example/api/seller/food/notifications/${notificationId.coerceAtLeast(1)}/read",
            userId,
            JSONObject().apply {
                put("organization_id", organizationId)
                put("is_read", isRead)
            },
        )
    }

    @Throws(JSONException::class)
    fun markAllNotificationsRead(organizationId: Int, userId: Int) {
        // Sends only the organization id. Nothing from the reply is returned.
        requestJson("POST", "https://seller.example/api/seller/food/notifications/mark-all-read", userId, JSONObject().apply { put("organization_id", organizationId) })
    }

    fun fetchSellerSettings(organizationId: Int, userId: Int): FoodSellerSettingsDto {
        // A null reply becomes an empty object, so the returned settings carry every default from
        // parseSellerSettings.
        val root = requestJson("GET", "https://seller.example/api/seller/food/settings?organization_id=${organizationId.coerceAtLeast(1)}", userId, null) ?: JSONObject()
        return parseSellerSettings(root)
    }

    @Throws(JSONException::class)
    fun updateSellerSettings(organizationId: Int, userId: Int, values: Map<String, Any?>) {
        // organization_id is put first, so a value stored under the same key in the map replaces
        // it. A null map value is sent as an explicit JSON null instead of being dropped. put
        // throws JSONException for values JSON cannot hold, such as a non-finite double.
        val payload = JSONObject().apply {
            put("organization_id", organizationId)
            values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        }
        requestJson("PATCH", "https://seller.example/api/seller/food/settings", userId, payload)
    }

    private fun parseAdvancedConfiguration(root: JSONObject): FoodAdvancedConfigurationDto {
        // Missing variants or modifier_groups arrays give empty lists.
        val variantsRaw = root.optJSONArray("variants") ?: JSONArray()
        val groupsRaw = root.optJSONArray("modifier_groups") ?: JSONArray()
        return FoodAdvancedConfigurationDto(
            variants = buildList {
                for (i in 0 until variantsRaw.length()) {
                    val item = variantsRaw.optJSONObject(i) ?: continue
                    // Variants default to active when is_active is absent; price_delta and
                    // sort_order default to 0.
                    add(FoodProductVariantDto(id=item.optInt("id"), name=item.optString("name"), priceDelta=item.optInt("price_delta"), isDefault=item.optBoolean("is_default"), isActive=item.optBoolean("is_active", true), sortOrder=item.optInt("sort_order")))
                }
            },
            modifierGroups = buildList {
                for (i in 0 until groupsRaw.length()) {
                    val group = groupsRaw.optJSONObject(i) ?: continue
                    val optionsRaw = group.optJSONArray("options") ?: JSONArray()
                    // Each group defaults to the "multiple" selection type and to active.
                    // max_selected stays null when it is missing or null, so it is not confused
                    // with 0. Options are read from the same group and also default to active.
                    add(FoodModifierGroupDto(
                        id=group.optInt("id"), name=group.optString("name"), selectionType=group.optString("selection_type", "multiple"), isRequired=group.optBoolean("is_required"),
                        minSelected=group.optInt("min_selected"), maxSelected=if (group.isNull("max_selected")) null else group.optInt("max_selected"),
                        isActive=group.optBoolean("is_active", true), sortOrder=group.optInt("sort_order"),
                        options=buildList {
                            for (j in 0 until optionsRaw.length()) {
                                val option = optionsRaw.optJSONObject(j) ?: continue
                                add(FoodModifierOptionDto(id=option.optInt("id"), name=option.optString("name"), priceDelta=option.optInt("price_delta"), isDefault=option.optBoolean("is_default"), isActive=option.optBoolean("is_active", true), sortOrder=option.optInt("sort_order")))
                            }
                        },
                    ))
                }
            },
            pricingSemantics = root.optString("pricing_semantics", "base_plus_deltas"),
        )
    }

    private fun parseSellerSettings(root: JSONObject): FoodSellerSettingsDto {
        // Each nested section falls back to an empty object, so a reply missing profile,
        // organization or preferences still parses with defaults.
        val profile = root.optJSONObject("profile") ?: JSONObject()
        val organization = root.optJSONObject("organization") ?: JSONObject()
        val preferences = root.optJSONObject("preferences") ?: JSONObject()
        val storefronts = organization.optJSONArray("storefronts") ?: JSONArray()
        // Blank phone or email becomes null, and a preferred storefront id of 0 or below becomes
        // null. Every notify flag defaults to true when absent, so settings the server does not
        // report read as enabled.
        return FoodSellerSettingsDto(
            displayName = profile.optString("display_name"),
            phone = profile.optString("phone").ifBlank { null },
            email = profile.optString("email").ifBlank { null },
            phoneVerified = profile.optBoolean("phone_verified"),
            organizationName = organization.optString("name"),
            role = organization.optString("role"),
            storefronts = buildList {
                for (i in 0 until storefronts.length()) {
                    val item = storefronts.optJSONObject(i) ?: continue
                    // A storefront title falls back first to its name field and then to a fixed
                    // label.
                    add(FoodSellerSettingsStorefrontDto(item.optInt("id"), item.optString("title", item.optString("name", "Витрина"))))
                }
            },
            preferredStorefrontId = preferences.optInt("preferred_storefront_id").takeIf { it > 0 },
            density = preferences.optString("density", "comfortable"),
            defaultLanding = preferences.optString("default_landing", "dashboard"),
            notifyOrderNew = preferences.optBoolean("notify_order_new", true),
            notifyOrderStatusChanged = preferences.optBoolean("notify_order_status_changed", true),
            notifyOrderCancelled = preferences.optBoolean("notify_order_cancelled", true),
            notifyOrderChatMessage = preferences.optBoolean("notify_order_chat_message", true),
            notifyOrderDeliveryFailed = preferences.optBoolean("notify_order_delivery_failed", true),
            notifyProductStopList = preferences.optBoolean("notify_product_stop_list", true),
            notifyAccessChanged = preferences.optBoolean("notify_access_changed", true),
        )
    }

    fun fetchActiveFinanceRule(organizationId: Int, userId: Int): FoodSellerFinanceRuleDto? {
        // Unlike most fetches, a null reply returns null here instead of defaults. Any object
        // reply is parsed, even an empty one.
        val root = requestJson("GET", "https://seller.example/api/seller/food/finance/active-rule?organization_id=${organizationId.coerceAtLeast(1)}", userId, null) ?: return null
        return parseFinanceRule(root)
    }

    @Throws(JSONException::class)
    fun previewProductFinance(organizationId: Int, userId: Int, storefrontId: Int?=null, mode: String, clientPrice: Int?=null, sellerNetTargetAmount: Int?=null): FoodSellerFinancePreviewDto {
        // Builds the preview input. Only fields that were supplied go into the body, apart from
        // organization_id and mode.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            // storefront_id is sent only when it is positive, so null, 0 and negative values all
            // leave it out.
            storefrontId?.takeIf { it > 0 }?.let { put("storefront_id", it) }
            // A blank mode is sent as client_price. Supplied amounts are floored at 0, so -50 goes
            // out as 0.
            put("mode", mode.trim().ifBlank { "client_price" })
            clientPrice?.let { put("client_price", it.coerceAtLeast(0)) }
            sellerNetTargetAmount?.let { put("seller_net_target_amount", it.coerceAtLeast(0)) }
        }
        val root = requestJson("POST", "https://seller.example/api/seller/food/products/finance-preview", userId, body) ?: JSONObject()
        return parseFinancePreview(root)
    }

    @Throws(JSONException::class)
    fun createProduct(
        organizationId: Int, userId: Int, categoryId: Int, name: String, description: String?, imageUrl: String?, price: Int,
        oldPrice: Int? = null, sortOrder: Int = 0, isActive: Boolean = true, ingredients: String? = null,
        calories: Double? = null, proteins: Double? = null, fats: Double? = null, carbs: Double? = null,
        sellerPriceMode: String = "client_price", sellerNetTargetAmount: Int? = null, extraImagesJson: String? = null,
    ): FoodSellerProductDto {
        // Text fields are trimmed. Description and image URL go out as empty strings when null,
        // while ingredients and the nutrition values go out as explicit JSON null.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("category_id", categoryId.coerceAtLeast(1))
            put("name", name.trim())
            put("description", description?.trim() ?: "")
            put("image_url", imageUrl?.trim() ?: "")
            put("price", price.coerceAtLeast(0))
            // Each optional number is written either as its value or as JSONObject.NULL, so every
            // key is always present in the body. A missing old price is sent as null rather than
            // 0.
            if (oldPrice != null) put("old_price", oldPrice.coerceAtLeast(0)) else put("old_price", JSONObject.NULL)
            put("sort_order", sortOrder.coerceAtLeast(0))
            put("is_active", isActive)
            put("ingredients", ingredients?.trim() ?: JSONObject.NULL)
            if (calories != null) put("calories", calories) else put("calories", JSONObject.NULL)
            if (proteins != null) put("proteins", proteins) else put("proteins", JSONObject.NULL)
            if (fats != null) put("fats", fats) else put("fats", JSONObject.NULL)
            if (carbs != null) put("carbs", carbs) else put("carbs", JSONObject.NULL)
            // A blank price mode is replaced by client_price, matching the default that
            // parseProduct reads back.
            put("seller_price_mode", sellerPriceMode.trim().ifBlank { "client_price" })
            if (sellerNetTargetAmount != null) put("seller_net_target_amount", sellerNetTargetAmount.coerceAtLeast(0)) else put("seller_net_target_amount", JSONObject.NULL)
            // extra_images is sent as a string holding JSON text, not as a nested array.
            // parseProduct reads it back with optString and parses that text, so both sides agree
            // on the string form.
            if (!extraImagesJson.isNullOrBlank()) put("extra_images", extraImagesJson) else put("extra_images", JSONObject.NULL)
        }
        // A blank reply is parsed as a product with id 0 and fallback name.
        val root = requestJson("POST", "https://seller.example/api/seller/food/products", userId, body) ?: JSONObject()
        return parseProduct(root)
    }

    @Throws(IOException::class, JSONException::class)
    fun uploadProductImage(organizationId: Int, userId: Int, fileName: String, mimeType: String, bytes: ByteArray): String {
        // Sends the bytes as one multipart part named "image". The organization id goes in the
        // query string because this request has no JSON body.
        val root = uploadMultipart("https://seller.example/api/seller/food/products/upload-image?organization_id=${organizationId.coerceAtLeast(1)}", userId, "image", fileName, mimeType, bytes)
        // The uploaded file's address is the trimmed url field. A blank or missing url throws
        // IllegalStateException, so callers never get an empty string back.
        return root.optString("url", "").trim().ifBlank { throw IllegalStateException("Upload returned empty url") }
    }

    // This is one part of the FoodSellerApi object. It holds the seller-side calls that update and delete
    // products and categories, and that read orders, courier requests, the home storefront banner and news.
    private const val FOOD_API_URL = "https://food-api.example/api"

    fun updateProduct(
        productId: Int,
        organizationId: Int,
        userId: Int,
        categoryId: Int,
        name: String,
        description: String?,
        imageUrl: String?,
        price: Int,
        oldPrice: Int?,
        sortOrder: Int,
        isActive: Boolean,
        ingredients: String?,
        calories: Double?,
        proteins: Double?,
        fats: Double?,
        carbs: Double?,
        sellerPriceMode: String,
        sellerNetTargetAmount: Int?,
        extraImagesJson: String?,
    ): FoodSellerProductDto {
        // The body matches createProduct field for field, with the same defaults and explicit
        // nulls. The difference is the HTTP method and that the product id is in the path.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("category_id", categoryId.coerceAtLeast(1))
            put("name", name.trim())
            put("description", description?.trim().orEmpty())
            put("image_url", imageUrl?.trim().orEmpty())
            put("price", price.coerceAtLeast(0))
            if (oldPrice != null) put("old_price", oldPrice.coerceAtLeast(0)) else put("old_price", JSONObject.NULL)
            put("sort_order", sortOrder.coerceAtLeast(0))
            put("is_active", isActive)
            put("ingredients", ingredients?.trim() ?: JSONObject.NULL)
            if (calories != null) put("calories", calories) else put("calories", JSONObject.NULL)
            if (proteins != null) put("proteins", proteins) else put("proteins", JSONObject.NULL)
            if (fats != null) put("fats", fats) else put("fats", JSONObject.NULL)
            if (carbs != null) put("carbs", carbs) else put("carbs", JSONObject.NULL)
            put(
                "seller_price_mode",
                sellerPriceMode.trim().ifBlank { "client_price" },
            )
            if (sellerNetTargetAmount != null) {
                put("seller_net_target_amount", sellerNetTargetAmount.coerceAtLeast(0))
            } else {
                put("seller_net_target_amount", JSONObject.NULL)
            }
            if (extraImagesJson.isNullOrBlank()) {
                put("extra_images", JSONObject.NULL)
            } else {
                put("extra_images", extraImagesJson)
            }
        }
        // The product id is clamped to at least 1 in the path. A blank reply is parsed from an
        // empty object.
        val json = requestJson("PUT", "$FOOD_API_URL/seller/food/products/${productId.coerceAtLeast(1)}", userId, body)
        return parseProduct(json ?: JSONObject())
    }

    fun deleteProduct(productId: Int, organizationId: Int, userId: Int) {
        // The reply is ignored. Both ids are clamped to at least 1, and the organization goes in
        // the query string because DELETE carries no body here.
        requestJson(
            "DELETE",
            "$FOOD_API_URL/seller/food/products/${productId.coerceAtLeast(1)}?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        )
    }

    fun updateCategory(
        categoryId: Int,
        organizationId: Int,
        userId: Int,
        name: String,
        isActive: Boolean,
        sortOrder: Int = 0,
    ): FoodSellerCategoryDto {
        // Sends the full category state: trimmed name, active flag and a sort order floored at 0.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("name", name.trim())
            put("is_active", isActive)
            put("sort_order", sortOrder.coerceAtLeast(0))
        }
        val json = requestJson("PUT", "$FOOD_API_URL/seller/food/categories/${categoryId.coerceAtLeast(1)}", userId, body)
        return parseCategory(json ?: JSONObject())
    }

    fun deleteCategory(categoryId: Int, organizationId: Int, userId: Int) {
        // Same pattern as deleteProduct, applied to a category id.
        requestJson(
            "DELETE",
            "$FOOD_API_URL/seller/food/categories/${categoryId.coerceAtLeast(1)}?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        )
    }

    fun fetchOrders(
        organizationId: Int,
        userId: Int,
        status: String = "all",
    ): List<FoodSellerOrderDto> {
        // The status is trimmed and lowercased, and a blank status becomes all. For example, "
        // Ready " is sent as ready and "" is sent as all.
        val safeStatus = status.trim().lowercase().ifBlank { "all" }
        // Only one page of up to 200 orders from offset 0 is requested. Orders beyond that are not
        // fetched.
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/seller/food/orders?organization_id=${organizationId.coerceAtLeast(1)}&status=$safeStatus&limit=200&offset=0",
            userId,
            null,
        ) ?: JSONObject()
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue
                add(parseOrder(obj))
            }
        }
    }

    fun fetchCourierRequests(
        organizationId: Int,
        userId: Int,
        status: String = "all",
        limit: Int = 200,
        offset: Int = 0,
    ): List<FoodSellerCourierRequestListItemDto> {
        // The status is normalized as in fetchOrders. limit is clamped to 1..200 and offset to at
        // least 0, so limit 1000 requests 200.
        val safeStatus = status.trim().lowercase().ifBlank { "all" }
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/seller/food/courier/requests?organization_id=${organizationId.coerceAtLeast(1)}&status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
            userId,
            null,
        ) ?: JSONObject()
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue
                add(parseCourierRequestListItem(obj))
            }
        }
    }

    fun updateCourierRequestSchedule(
        organizationId: Int,
        requestId: Int,
        userId: Int,
        scheduledFor: String,
        note: String,
    ): FoodSellerCourierRequestScheduleUpdateDto {
        // The schedule time and the note are trimmed but otherwise passed through; this method
        // does not parse or validate the time format.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("scheduled_for", scheduledFor.trim())
            put("note", note.trim())
        }
        val json = requestJson(
            "POST",
            "$FOOD_API_URL/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/update-schedule",
            userId,
            body,
        ) ?: JSONObject()
        // id falls back to the requested id and is floored at 1. A missing or blank status reads
        // as new. The three time fields are null when blank.
        return FoodSellerCourierRequestScheduleUpdateDto(
            json.optInt("id", requestId.coerceAtLeast(1)).coerceAtLeast(1),
            json.optString("status", "new").ifBlank { "new" },
            optNullableString(json, "scheduled_for"),
            optNullableString(json, "delivery_deadline_at"),
            optNullableString(json, "updated_at"),
        )
    }

    fun fetchCourierRequestDeliveryTrack(
        organizationId: Int,
        requestId: Int,
        userId: Int,
    ): FoodSellerCourierDeliveryTrackDto {
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/delivery-track?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        ) ?: JSONObject()
        // When the reply has no request_id, the clamped request id passed in is reported instead.
        return parseCourierDeliveryTrack(json, fallbackRequestId = requestId.coerceAtLeast(1))
    }

    fun fetchHomeStorefrontChoices(
        userId: Int,
    ): List<FoodSellerHomeStorefrontChoiceDto> {
        // This call sends only the user id; no organization id is passed.
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/seller/food/home/storefront-choices",
            userId,
            null,
        ) ?: JSONObject()

        val items = json.optJSONArray("items") ?: JSONArray()

        return buildList {
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue

                val organizationId = obj.optInt("organization_id", 0)
                val storefrontId = obj.optInt("storefront_id", 0)
                // Choices missing either a positive organization id or a positive storefront id
                // are dropped.
                if (organizationId <= 0 || storefrontId <= 0) continue

                // A name that is missing or blank after trimming is replaced by a fixed label
                // followed by # and the organization id. The storefront title below uses the same
                // scheme with the storefront id.
                val organizationName = obj
                    .optString(
                        "organization_name",
                        "\u0420\u045b\u0421\u0402\u0420\u0456\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f #$organizationId",
                    )
                    .trim()
                    .ifBlank {
                        "\u0420\u045b\u0421\u0402\u0420\u0456\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f #$organizationId"
                    }

                val storefrontTitle = obj
                    .optString(
                        "storefront_title",
                        "\u0420\u2019\u0420\u0451\u0421\u201a\u0421\u0402\u0420\u0451\u0420\u0405\u0420\u00b0 #$storefrontId",
                    )
                    .trim()
                    .ifBlank { "\u0420\u2019\u0420\u0451\u0421\u201a\u0421\u0402\u0420\u0451\u0420\u0405\u0420\u00b0 #$storefrontId" }

                // is_open and is_active default to false for a choice, unlike parseStorefront,
                // which defaults both to true.
                add(
                    FoodSellerHomeStorefrontChoiceDto(
                        organizationId,
                        organizationName,
                        storefrontId,
                        storefrontTitle,
                        obj.optBoolean("is_open", false),
                        obj.optBoolean("is_active", false),
                    )
                )
            }
        }
    }

    fun fetchHomeStorefrontBanner(
        organizationId: Int,
        userId: Int,
    ): FoodSellerHomeStorefrontBannerDto {
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/seller/food/home/storefront-banner?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        ) ?: JSONObject()
        // A missing storefront object leaves its ids and title null and both flags false. A
        // missing orders object gives zero counts.
        val rawStorefront = json.optJSONObject("storefront")
        val ordersSummary = json.optJSONObject("orders") ?: JSONObject()
        // visibility defaults to hidden and a blank value is also read as hidden. All four
        // counters are floored at 0.
        return FoodSellerHomeStorefrontBannerDto(
            json.optString("visibility", "hidden").trim().ifBlank { "hidden" },
            optNullableString(json, "reason"),
            rawStorefront?.optInt("organization_id", 0)?.takeIf { it > 0 },
            rawStorefront?.optInt("storefront_id", 0)?.takeIf { it > 0 },
            rawStorefront?.optString("title", "")?.trim()?.takeIf { it.isNotBlank() },
            rawStorefront?.optBoolean("is_open", false) ?: false,
            rawStorefront?.optBoolean("is_active", false) ?: false,
            ordersSummary.optInt("new_count", 0).coerceAtLeast(0),
            ordersSummary.optInt("preparing_count", 0).coerceAtLeast(0),
            ordersSummary.optInt("delivery_count", 0).coerceAtLeast(0),
            ordersSummary.optInt("free_courier_calls_count", 0).coerceAtLeast(0),
        )
    }

    fun fetchNews(
        organizationId: Int,
        userId: Int,
        limit: Int = 100,
        offset: Int = 0,
    ): FoodSellerNewsPageDto {
        // The user id is clamped to at least 1 and sent both in the query string and, through
        // requestJson, in the user header. limit is clamped to 1..200.
        val safeUser = userId.coerceAtLeast(1)
        val safeOrg = organizationId.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/mobile/food/seller/news?user_id=$safeUser&organization_id=$safeOrg&limit=$safeLimit&offset=$safeOffset",
            safeUser,
            null,
        ) ?: JSONObject()
        // When the reply has no limit or offset, the clamped values that were sent are reported
        // back.
        return FoodSellerNewsPageDto(
            parseNewsList(json.optJSONArray("items")),
            json.optInt("total", 0).coerceAtLeast(0),
            json.optInt("unread", 0).coerceAtLeast(0),
            json.optInt("limit", safeLimit),
            json.optInt("offset", safeOffset),
        )
    }

    fun fetchNewsById(
        organizationId: Int,
        userId: Int,
        newsId: Int,
    ): FoodSellerNewsItemDto {
        // A null reply is parsed as a news item with id 0 and a fixed fallback title.
        val safeUser = userId.coerceAtLeast(1)
        val safeOrg = organizationId.coerceAtLeast(1)
        val safeNewsId = newsId.coerceAtLeast(1)
        val json = requestJson(
            "GET",
            "$FOOD_API_URL/mobile/food/seller/news/$safeNewsId?user_id=$safeUser&organization_id=$safeOrg",
            safeUser,
            null,
        )
        return parseNews(json ?: JSONObject())
    }

    fun markNewsRead(
        organizationId: Int,
        userId: Int,
        newsId: Int,
    ): FoodSellerNewsItemDto {
        // Sends the clamped user and organization ids in the body as well as the query-style path.
        // It returns the news item as the reply describes it, which callers can use to refresh its
        // read state.
        val safeUser = userId.coerceAtLeast(1)
        val safeOrg = organizationId.coerceAtLeast(1)
        val safeNewsId = newsId.coerceAtLeast(1)
        val body = JSONObject().apply {
            put("user_id", safeUser)
            put("organization_id", safeOrg)
        }
        val json = requestJson(
            "POST",
            "$FOOD_API_URL/mobile/food/seller/news/$safeNewsId/read",
            safeUser,
            body,
        )
        return parseNews(json ?: JSONObject())
    }

    // This part builds the free courier
    // call context and the free courier quote from the seller API responses, and parses courier load items.
    private const val BACKEND_API_URL = "https://backend.example/api"

    fun fetchFreeCourierCallContext(organizationId: Int, userId: Int): FoodSellerFreeCourierContextDto {
        // Nested sections fall back to empty objects below. courier_load is the exception: it
        // stays nullable so that its absence can be told apart.
        val raw = requestJson(
            method = "GET",
            url = "$BACKEND_API_URL/seller/food/courier/free-call-context?organization_id=${organizationId.coerceAtLeast(1)}",
            userId = userId,
            body = null
        ) ?: JSONObject()

        val organizationRaw = raw.optJSONObject("organization") ?: JSONObject()
        val storefrontRaw = raw.optJSONObject("storefront") ?: JSONObject()
        val pickupRaw = raw.optJSONObject("pickup_point") ?: JSONObject()
        val loadRaw = raw.optJSONObject("courier_load")

        // Unknown or missing levels fall back to "high"; segments are clamped to 0..15.
        fun parseCourierLoadItem(obj: JSONObject?, key: String): FoodSellerCourierLoadItemDto {
            // A level such as " Low " is trimmed and lowercased to low before the whitelist check.
            // A missing item gives 15 segments and high.
            val item = obj?.optJSONObject(key)
            val level = item?.optString("level", "high")
                ?.trim()
                ?.lowercase()
                ?.takeIf { it == "high" || it == "medium" || it == "low" }
                ?: "high"
            val segments = item?.optInt("segments", 15)?.coerceIn(0, 15) ?: 15
            return FoodSellerCourierLoadItemDto(segments, level)
        }

        // Load display counts as enabled only when enabled is literally true. A missing
        // courier_load still yields three items built from the defaults.
        val courierLoad = FoodSellerCourierLoadDto(
            loadRaw?.optBoolean("enabled", false) == true,
            parseCourierLoadItem(loadRaw, "foot"),
            parseCourierLoadItem(loadRaw, "bicycle"),
            parseCourierLoadItem(loadRaw, "car")
        )

        // Delivery zones without a positive id are dropped. A blank description becomes null, and
        // a blank tariff mode becomes BASE.
        val zonesRaw = raw.optJSONArray("delivery_zones") ?: JSONArray()
        val zones = buildList {
            for (index in 0 until zonesRaw.length()) {
                val item = zonesRaw.optJSONObject(index) ?: continue
                val id = item.optInt("id", 0)
                if (id <= 0) continue
                add(
                    FoodSellerCourierZoneDto(
                        id,
                        item.optString("title", "Р—РѕРЅР° #$id").trim().ifBlank { "Р—РѕРЅР° #$id" },
                        item.optString("description", "").trim().ifBlank { null },
                        item.optString("tariff_mode", "BASE").trim().ifBlank { "BASE" },
                        item.optJSONObject("boundary_geojson")?.toString()
                    )
                )
            }
        }

        // Only days 1..7 are kept, so an entry with day 0 or day 8 is silently dropped. Open and
        // close times become null when blank.
        val workingHoursRaw = buildList {
            val rawArray = pickupRaw.optJSONArray("working_hours")
            if (rawArray != null) {
                for (index in 0 until rawArray.length()) {
                    val item = rawArray.optJSONObject(index) ?: continue
                    val day = item.optInt("day_of_week", 0)
                    if (day !in 1..7) continue
                    add(
                        FoodSellerPickupWorkingHoursDto(
                            dayOfWeek = day,
                            isClosed = item.optBoolean("is_closed", false),
                            openTime = optNullableString(item, "open_time"),
                            closeTime = optNullableString(item, "close_time")
                        )
                    )
                }
            }
        }

        // The reported organization id is never below the requested one. For example, a request
        // for 5 with a reply of 3 gives 5, a reply of 9 gives 9, and no reply value gives 5.
        val contextOrganizationId = organizationRaw.optInt("id", organizationId.coerceAtLeast(1))
            .coerceAtLeast(organizationId.coerceAtLeast(1))
        val organizationName = organizationRaw.optString("name", "РћСЂРіР°РЅРёР·Р°С†РёСЏ #$contextOrganizationId")
            .trim()
            .ifBlank { "РћСЂРіР°РЅРёР·Р°С†РёСЏ #$contextOrganizationId" }
        val organizationTokens = organizationRaw.optInt("tokens", 0).coerceAtLeast(0)
        // Coordinates come from optDouble, which returns NaN for a missing or non-numeric value.
        // The isFinite checks turn those cases into null. Minimum lead time defaults to 45 minutes
        // and free courier waiting defaults to 10 minutes.
        return FoodSellerFreeCourierContextDto(
            contextOrganizationId,
            organizationName,
            organizationTokens,
            storefrontRaw.optInt("id", 0),
            storefrontRaw.optString("title", "").trim(),
            pickupRaw.optInt("id", 0),
            pickupRaw.optString("title", "").trim(),
            pickupRaw.optString("address", "").trim(),
            pickupRaw.optDouble("lat").takeIf { it.isFinite() },
            pickupRaw.optDouble("lng").takeIf { it.isFinite() },
            pickupRaw.optInt("service_city_id", 0).takeIf { it > 0 },
            pickupRaw.optBoolean("free_call_exact_address_required", false),
            pickupRaw.optBoolean("free_call_address_autofill_enabled", true),
            pickupRaw.optBoolean("free_call_manual_zone_selection_disabled", false),
            pickupRaw.optString("service_city_timezone", "Europe/Moscow").trim().ifBlank { "Europe/Moscow" },
            pickupRaw.optInt("min_lead_minutes", 45).coerceAtLeast(0),
            workingHoursRaw,
            optNullableString(pickupRaw, "working_hours_label"),
            pickupRaw.optInt("courier_wait_free_minutes", 10).coerceAtLeast(0),
            pickupRaw.optBoolean("courier_wait_paid_enabled", false),
            pickupRaw.optInt("courier_wait_paid_tokens_per_minute", 0).coerceAtLeast(0),
            if (!raw.has("current_base_price_tokens") || raw.isNull("current_base_price_tokens")) {
                null
            } else {
                // The base price is null when the key is missing, JSON null, non-numeric (detected
                // by the MIN_VALUE sentinel) or negative. A price of 0 is kept as 0.
                val value = raw.optInt("current_base_price_tokens", Int.MIN_VALUE)
                if (value == Int.MIN_VALUE || value < 0) null else value
            },
            raw.optJSONObject("door_delivery")?.optBoolean("available", false) == true,
            raw.optJSONObject("door_delivery")?.optInt("surcharge_tokens", 0)?.coerceAtLeast(0) ?: 0,
            raw.optJSONObject("customer_payment_collection")?.optBoolean("available", false) == true,
            raw.optJSONObject("energy_drinks_18_plus")?.optBoolean("available", false) == true,
            pickupRaw.optBoolean("clipboard_parser_enabled", false),
            optNullableString(pickupRaw, "clipboard_parser_code"),
            pickupRaw.optBoolean("append_parsed_order_to_comment", true),
            courierLoad,
            zones
        )
    }

    @Throws(UnsupportedEncodingException::class)
    fun fetchFreeCourierQuote(
        organizationId: Int,
        userId: Int,
        scheduledFor: String?,
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        requiredCourierType: String? = null,
        deliveryToDoor: Boolean = false
    ): CourierPointZonesDto {
        // Builds the quote query in a fixed order. organization_id always comes first and
        // delivery_to_door always comes last.
        val params = mutableListOf(
            "organization_id=${organizationId.coerceAtLeast(1)}"
        )
        // The schedule time is URL-encoded because ISO timestamps contain characters such as ':'
        // and '+'. A raw '+' in a query string would be read back as a space.
        scheduledFor?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { value ->
            params += "scheduled_for=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
        }
        // A coordinate is added only when it is finite. Null, NaN or infinity leave that key out,
        // and the latitude and longitude are checked independently.
        deliveryLat?.takeIf { it.isFinite() }?.let { params += "delivery_lat=$it" }
        deliveryLng?.takeIf { it.isFinite() }?.let { params += "delivery_lng=$it" }
        requiredCourierType?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { value ->
            params += "required_courier_type=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
        }
        // delivery_to_door is always sent, as true or false, even when it holds the default.
        params += "delivery_to_door=$deliveryToDoor"
        val raw = requestJson(
            method = "GET",
            url = "$BACKEND_API_URL/seller/food/courier/free-call-quote?${params.joinToString("&")}",
            userId = userId,
            body = null
        ) ?: JSONObject()

        // A reply without items gives an empty zone list. The top-level fields below still parse.
        val itemsRaw = raw.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until itemsRaw.length()) {
                val item = itemsRaw.optJSONObject(index) ?: continue
                val id = item.optInt("id", 0)
                // Zones without a positive id are skipped.
                if (id <= 0) continue
                // point_id and preview_price_tokens use the MIN_VALUE sentinel, so a missing value
                // is null rather than 0. A present preview price is floored at 0. A missing
                // distance becomes null through the NaN check.
                add(
                    CourierDeliveryZoneDto(
                        id = id,
                        pointId = item.optInt("point_id", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                        title = optNullableString(item, "title"),
                        description = optNullableString(item, "description"),
                        tariffMode = optNullableString(item, "tariff_mode"),
                        isUniversal = item.optBoolean("is_universal", false),
                        isActive = item.optBoolean("is_active", true),
                        sortOrder = item.optInt("sort_order", 0),
                        imageUrl = optNullableString(item, "image_url"),
                        boundaryGeoJson = item.optJSONObject("boundary_geojson")?.toString(),
                        previewPriceTokens = item.optInt("preview_price_tokens", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.coerceAtLeast(0),
                        previewDistanceKm = item.optDouble("preview_distance_km").takeIf { !it.isNaN() },
                        previewError = optNullableString(item, "preview_error"),
                        addressFit = optNullableString(item, "address_fit")
                    )
                )
            }
        }

        // resolved_zone_id of 0 or below is null. Inside the resolution object, point_available is
        // three-valued: null when missing or JSON null, otherwise its boolean.
        return CourierPointZonesDto(
            raw.optInt("point_id", 0).coerceAtLeast(0),
            raw.optInt("base_price_tokens", 0).coerceAtLeast(0),
            optNullableString(raw, "scheduled_for"),
            optNullableString(raw, "service_city_timezone"),
            items,
            raw.optInt("resolved_zone_id", 0).takeIf { it > 0 },
            raw.optJSONObject("delivery_zone_resolution")?.let { res ->
                CourierZoneResolutionDto(
                    zoneId = res.optInt("zone_id", 0).takeIf { it > 0 },
                    zoneTitle = optNullableString(res, "zone_title"),
                    pointAvailable = if (res.isNull("point_available")) null else res.optBoolean("point_available"),
                    outsideContours = res.optBoolean("outside_contours", false),
                    matchedBy = optNullableString(res, "matched_by"),
                )
            }
        )
    }

    fun findOrCreateCourierRecipientByPhone(organizationId: Int, userId: Int, phone: String): FoodSellerCourierRecipientDto {
        // The phone number is trimmed and URL-encoded, so a leading '+' travels as %2B instead of
        // turning into a space.
        val encodedPhone = URLEncoder.encode(phone.trim(), "UTF-8")
        val s = requestJson(
            method = "GET",
            url = "https://delivery-api.example/api/seller/food/courier/recipient-by-phone?organization_id=${organizationId.coerceAtLeast(1)}&phone=$encodedPhone",
            userId = userId,
            body = null,
        ) ?: JSONObject()
        // The recipient fields are read from the nested recipient object. The found and created
        // flags are read from the top-level reply.
        val r = s.optJSONObject("recipient") ?: JSONObject()
        // The delivery address prefers delivery_address_base and falls back to delivery_address. A
        // missing zone status defaults to unconfirmed. A missing name gets a fixed fallback label.
        return FoodSellerCourierRecipientDto(
            userId = r.optInt("user_id", 0).takeIf { it > 0 },
            phone = r.optString("phone", "").trim(),
            phoneNormalized = r.optString("phone_normalized", "").trim(),
            name = r.optString("name", "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a").trim().ifBlank { "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a" },
            deliveryAddress = optNullableString(r, "delivery_address_base") ?: optNullableString(r, "delivery_address"),
            deliveryAddressType = DeliveryDetails.addressType(optNullableString(r, "delivery_address_type")),
            deliveryApartment = optNullableString(r, "delivery_apartment"),
            deliveryEntrance = optNullableString(r, "delivery_entrance"),
            deliveryFloor = optNullableString(r, "delivery_floor"),
            deliveryIntercom = optNullableString(r, "delivery_intercom"),
            deliveryComment = optNullableString(r, "delivery_comment"),
            deliveryLat = r.optDouble("delivery_lat").takeIf { !it.isNaN() },
            deliveryLng = r.optDouble("delivery_lng").takeIf { !it.isNaN() },
            deliveryZoneId = r.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryZoneTitle = optNullableString(r, "delivery_zone_title"),
            deliveryZoneStatus = r.optString("delivery_zone_status", "unconfirmed"),
            deliveryZoneSource = optNullableString(r, "delivery_zone_source"),
            found = s.optBoolean("found", false),
            created = s.optBoolean("created", false),
        )
    }

    fun createFreeCourierCall(
        organizationId: Int,
        userId: Int,
        recipientPhone: String,
        recipientName: String,
        deliveryAddress: String,
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        deliveryZoneId: Int,
        scheduledForIso: String,
        requiredCourierType: String,
        customerComment: String?,
        deliveryToDoor: Boolean = false,
        deliveryAddressType: String = "apartment",
        deliveryApartment: String = "",
        deliveryEntrance: String = "",
        deliveryFloor: String = "",
        deliveryIntercom: String = "",
        deliveryComment: String = "",
        customerPaymentMethod: String = "paid",
        customerPaymentAmountKopecks: Int = 0,
        energyDrinks18PlusAvailable: Boolean = false,
        containsEnergyDrinks18Plus: Boolean = false,
        mapSelection: ConfirmedPickerPoint? = null,
    ): FoodSellerCreatedCourierRequestDto {
        // The detail fields in the body are taken from what DeliveryDetails.forSave returns, not
        // from the raw parameters.
        val details = DeliveryDetails.forSave(
            type = deliveryAddressType,
            apartment = deliveryApartment,
            entrance = deliveryEntrance,
            floor = deliveryFloor,
            intercom = deliveryIntercom,
            comment = deliveryComment,
        )
        // Phone, name, address and schedule are trimmed. The courier type and the payment method
        // are trimmed and lowercased.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("recipient_phone", recipientPhone.trim())
            put("recipient_name", recipientName.trim())
            put("delivery_address", deliveryAddress.trim())
            // The map selection is included only when one was confirmed. Each coordinate is
            // included only when it is non-null and finite.
            if (mapSelection != null) put("delivery_map_selection", mapSelection.toJson())
            if (deliveryLat != null && deliveryLat.isFinite()) put("delivery_lat", deliveryLat)
            if (deliveryLng != null && deliveryLng.isFinite()) put("delivery_lng", deliveryLng)
            // A zone id of 0 or below is sent as 1. The payment amount in kopecks is floored at 0.
            put("delivery_zone_id", deliveryZoneId.coerceAtLeast(1))
            put("scheduled_for", scheduledForIso.trim())
            put("required_courier_type", requiredCourierType.trim().lowercase())
            put("delivery_to_door", deliveryToDoor)
            put("delivery_address_type", details.type)
            put("delivery_apartment", details.apartment)
            put("delivery_entrance", details.entrance)
            put("delivery_floor", details.floor)
            put("delivery_intercom", details.intercom)
            put("delivery_comment", details.comment)
            put("customer_payment_method", customerPaymentMethod.trim().lowercase())
            put("customer_payment_amount_kopecks", customerPaymentAmountKopecks.coerceAtLeast(0))
            // A blank customer comment is sent as an explicit JSON null; otherwise it is trimmed.
            if (!customerComment.isNullOrBlank()) put("customer_comment", customerComment.trim()) else put("customer_comment", JSONObject.NULL)
            // The energy-drink flag is sent only when the storefront reports that option as
            // available; otherwise containsEnergyDrinks18Plus is ignored.
            if (energyDrinks18PlusAvailable) {
                put("contains_energy_drinks_18_plus", containsEnergyDrinks18Plus)
            }
        }
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/free-call",
            userId = userId,
            body = body,
        ) ?: JSONObject()
        val request = s.optJSONObject("request")
        val requestId = request?.optInt("id", 0) ?: 0
        // A reply without a positive request id throws IllegalStateException. A blank reply or an
        // empty object therefore fails here instead of returning a request with id 0.
        check(requestId > 0) { "Free courier call response has no request id" }
        return FoodSellerCreatedCourierRequestDto(
            id = requestId,
            publicCode = request?.optString("public_code", "")?.trim().orEmpty(),
            shareLink = parseDeliveryShareLink(s.optJSONObject("share_link")),
        )
    }

    fun confirmCourierCashReceived(organizationId: Int, userId: Int, requestId: Int): CourierCustomerPaymentDto {
        // Posts the organization id to the cash-received action of the clamped request id. The
        // whole reply is treated as the payment state.
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/requests/" + requestId.coerceAtLeast(1) + "/customer-payment/confirm-cash-received",
            userId = userId,
            body = JSONObject().put("organization_id", organizationId.coerceAtLeast(1)),
        )
        // A null reply throws IllegalStateException via error(). Any object reply, even an empty
        // one, is parsed with default values.
        return parseCustomerPayment(s) ?: error("Сервер не вернул состояние оплаты")
    }

    fun disputeCourierCashHandover(organizationId: Int, userId: Int, requestId: Int, comment: String?): CourierCustomerPaymentDto {
        // The comment is added only when it is not blank, and it is trimmed first.
        val body = JSONObject().put("organization_id", organizationId.coerceAtLeast(1))
        if (!comment.isNullOrBlank()) body.put("comment", comment.trim())
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/requests/" + requestId.coerceAtLeast(1) + "/customer-payment/dispute",
            userId = userId,
            body = body,
        )
        return parseCustomerPayment(s) ?: error("Сервер не вернул состояние оплаты")
    }

    fun parseFreeCourierClipboard(organizationId: Int, userId: Int, clipboardText: String): FoodSellerFreeCourierClipboardParseDto {
        // The clipboard text is trimmed and tagged with a fixed source value.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("clipboard_text", clipboardText.trim())
            put("source", "android_clipboard")
        }
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/free-call/parse-clipboard",
            userId = userId,
            body = body,
        ) ?: JSONObject()
        // Each section falls back to an empty object, so a blank reply gives status failed, no
        // warnings and null parsed fields.
        val parser = s.optJSONObject("parser") ?: JSONObject()
        val parsed = s.optJSONObject("parsed") ?: JSONObject()
        val point = s.optJSONObject("point") ?: JSONObject()
        val warnings = parser.optJSONArray("warnings") ?: JSONArray()
        val lookup = s.optJSONObject("recipient_lookup")
        val r = lookup?.optJSONObject("recipient")
        return FoodSellerFreeCourierClipboardParseDto(
            parserStatus = parser.optString("status", "failed").trim().ifBlank { "failed" },
            parserWarnings = buildList {
                // Warnings are trimmed, and blank warnings are dropped.
                for (i in 0 until warnings.length()) {
                    val warning = warnings.optString(i, "").trim()
                    if (warning.isNotBlank()) add(warning)
                }
            },
            recipientPhone = optNullableString(parsed, "recipient_phone"),
            recipientName = optNullableString(parsed, "recipient_name"),
            deliveryAddress = optNullableString(parsed, "delivery_address"),
            customerComment = optNullableString(parsed, "customer_comment"),
            orderComment = optNullableString(parsed, "order_comment"),
            scheduledForIso = optNullableString(parsed, "scheduled_for_iso"),
            appendParsedOrderToComment = point.optBoolean("append_parsed_order_to_comment", true),
            recipientLookup = if (lookup == null || r == null) {
                // The lookup result is null unless the reply has both the recipient_lookup object
                // and its nested recipient. Its found and created flags come from the lookup
                // object, unlike findOrCreateCourierRecipientByPhone, which reads them from the
                // top level.
                null
            } else {
                FoodSellerCourierRecipientDto(
                    userId = r.optInt("user_id", 0).takeIf { it > 0 },
                    phone = r.optString("phone", "").trim(),
                    phoneNormalized = r.optString("phone_normalized", "").trim(),
                    name = r.optString("name", "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a").trim().ifBlank { "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a" },
                    deliveryAddress = optNullableString(r, "delivery_address_base") ?: optNullableString(r, "delivery_address"),
                    deliveryAddressType = DeliveryDetails.addressType(optNullableString(r, "delivery_address_type")),
                    deliveryApartment = optNullableString(r, "delivery_apartment"),
                    deliveryEntrance = optNullableString(r, "delivery_entrance"),
                    deliveryFloor = optNullableString(r, "delivery_floor"),
                    deliveryIntercom = optNullableString(r, "delivery_intercom"),
                    deliveryComment = optNullableString(r, "delivery_comment"),
                    deliveryLat = r.optDouble("delivery_lat").takeIf { !it.isNaN() },
                    deliveryLng = r.optDouble("delivery_lng").takeIf { !it.isNaN() },
                    deliveryZoneId = r.optInt("delivery_zone_id", 0).takeIf { it > 0 },
                    deliveryZoneTitle = optNullableString(r, "delivery_zone_title"),
                    deliveryZoneStatus = r.optString("delivery_zone_status", "unconfirmed"),
                    deliveryZoneSource = optNullableString(r, "delivery_zone_source"),
                    found = lookup.optBoolean("found", false),
                    created = lookup.optBoolean("created", false),
                )
            },
        )
    }

    // Seller-side food order API: order actions, order queries and the order chat.
    fun resolveFreeCourierMapLink(organizationId: Int, userId: Int, text: String): FoodSellerMapLinkResolveDto {
        // Sends the trimmed text with the clamped organization id.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("text", text.trim())
        }
        val url = "https://seller-api.example/api/seller/food/courier/free-call/resolve-map-link"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        val found = response.optBoolean("found", false)
        // optDouble yields NaN for missing or non-numeric values
        val lat = response.optDouble("lat").takeIf { !it.isNaN() }
        val lng = response.optDouble("lng").takeIf { !it.isNaN() }
        val address = optNullableString(response, "address")
        // A missing or blank source reads as none. found, the coordinates and the address are
        // reported independently, so found can be true while a coordinate is null.
        val source = response.optString("source", "none").trim().ifBlank { "none" }
        return FoodSellerMapLinkResolveDto(found, lat, lng, address, source)
    }

    fun fetchOrderById(orderId: Int, organizationId: Int, userId: Int): FoodSellerOrderDetailDto {
        // Both ids are clamped to at least 1. A null reply is parsed from an empty object, which
        // gives an order with id 0 and status new.
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}?organization_id=${organizationId.coerceAtLeast(1)}"
        val response = requestJson("GET", url, userId, null) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun fetchOrderChat(orderId: Int, organizationId: Int, userId: Int): FoodSellerOrderChatDto {
        // Same call shape as fetchOrderById, pointed at the chat sub-resource.
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/chat?organization_id=${organizationId.coerceAtLeast(1)}"
        val response = requestJson("GET", url, userId, null) ?: JSONObject()
        return parseOrderChat(response)
    }

    fun sendOrderChatMessage(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        text: String
    ): CourierRequestChatMessageDto {
        // The message text is trimmed before sending. An empty text is still posted.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("text", text.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/chat/messages"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        // The sent message is read from the message key. If the reply leaves out is_mine, the
        // message counts as the sender's own, since this seller just posted it.
        return parseOrderChatMessage(response.optJSONObject("message") ?: JSONObject(), fallbackMine = true)
    }

    fun markOrderChatRead(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        lastReadMessageId: Int?
    ) {
        // last_read_message_id is sent only when it is positive. Null or 0 leaves the key out of
        // the body.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            if (lastReadMessageId != null && lastReadMessageId > 0) {
                put("last_read_message_id", lastReadMessageId)
            }
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/chat/read"
        requestJson("POST", url, userId, body = body)
    }

    fun retryOrderDispatch(orderId: Int, organizationId: Int, userId: Int): FoodSellerOrderDetailDto {
        // The body holds only the organization id. The reply is parsed as the updated order
        // detail.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/retry-dispatch"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun startOrderDelivery(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        requiredCourierType: String,
        pickupEtaAt: String
    ): FoodSellerOrderDetailDto {
        // The courier type is trimmed and lowercased. The pickup time is trimmed and passed
        // through without a format check.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("required_courier_type", requiredCourierType.trim().lowercase())
            put("pickup_eta_at", pickupEtaAt.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/start-delivery"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun confirmOrderPayment(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null
    ): FoodSellerOrderDetailDto {
        // The note is optional and dropped when blank.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            if (!note.isNullOrBlank()) put("note", note.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/confirm-payment"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun acceptOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null,
        expectedStatus: String? = null,
        readyAt: String? = null
    ): FoodSellerOrderDetailDto {
        // Delegates to runOrderAction, which builds the shared body. For example, acceptOrder(12,
        // 3, 7, expectedStatus = " NEW ") posts to orders/12/accept with organization_id 3 and
        // expected_status new.
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "accept",
            note = note,
            expectedStatus = expectedStatus,
            readyAt = readyAt
        )
    }

    fun startPreparingOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null
    ): FoodSellerOrderDetailDto {
        // Uses the start-preparing action; only the optional note is added to the body.
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "start-preparing",
            note = note
        )
    }

    fun markOrderReady(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null
    ): FoodSellerOrderDetailDto {
        // Uses the mark-ready action, with the same body rules as startPreparingOrder.
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "mark-ready",
            note = note
        )
    }

    fun cancelOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        reason: String? = null,
        expectedStatus: String? = null
    ): FoodSellerOrderDetailDto {
        // Sends the cancellation text as reason, not note. It also takes the optional expected
        // status.
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "cancel",
            reason = reason,
            expectedStatus = expectedStatus
        )
    }

    private fun runOrderAction(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        action: String,
        note: String? = null,
        reason: String? = null,
        expectedStatus: String? = null,
        readyAt: String? = null
    ): FoodSellerOrderDetailDto {
        // Every optional field is added only when it is not blank. The expected status is trimmed
        // and lowercased; the other values are only trimmed.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            if (!note.isNullOrBlank()) put("note", note.trim())
            if (!reason.isNullOrBlank()) put("reason", reason.trim())
            if (!expectedStatus.isNullOrBlank()) put("expected_status", expectedStatus.trim().lowercase())
            if (!readyAt.isNullOrBlank()) put("ready_at", readyAt.trim())
        }
        // The action string becomes the last path segment after the order id. It is inserted as
        // given, so callers must pass a valid path segment.
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/$action"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun snoozeIncomingOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        minutes: Int
    ): String? {
        // Snooze minutes are clamped to 1..120. For example, 0 is sent as 1 and 300 as 120.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("minutes", minutes.coerceIn(1, 120))
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/incoming/snooze"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        // Returns the snoozed_until time, or null when the reply lacks it or is blank.
        return optNullableString(response, "snoozed_until")
    }

    fun updateOrderStatus(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        status: String,
        note: String? = null,
        requiredCourierType: String? = null,
        pickupEtaAt: String? = null
    ) {
        // The status is trimmed and lowercased, and the other values are included only when not
        // blank. The courier type is also lowercased.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("status", status.trim().lowercase())
            if (!note.isNullOrBlank()) put("note", note.trim())
            if (!requiredCourierType.isNullOrBlank()) put("required_courier_type", requiredCourierType.trim().lowercase())
            if (!pickupEtaAt.isNullOrBlank()) put("pickup_eta_at", pickupEtaAt.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/status"
        // The reply is discarded. Unlike the action methods, this one returns nothing to refresh
        // from.
        requestJson("POST", url, userId, body = body)
    }

    fun updateOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        status: String,
        sellerComment: String?,
        readyAt: String?,
        items: List<Pair<Int, Int>>
    ): FoodSellerOrderDetailDto {
        // Sends the full editable order state. A null seller comment goes out as an empty string,
        // and a blank ready time goes out as an explicit JSON null.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("status", status.trim().lowercase())
            put("seller_comment", sellerComment?.trim().orEmpty())
            if (!readyAt.isNullOrBlank()) put("ready_at", readyAt.trim()) else put("ready_at", JSONObject.NULL)
            val arr = JSONArray()
            // Each pair becomes an object of product id and quantity, both sent as given without
            // clamping. An empty list sends an empty items array.
            items.forEach { (productId, quantity) ->
                arr.put(JSONObject().apply {
                    put("product_id", productId)
                    put("quantity", quantity)
                })
            }
            put("items", arr)
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}"
        val response = requestJson("PUT", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun createManualOrder(
        organizationId: Int,
        storefrontId: Int,
        userId: Int,
        customerPhone: String,
        customerName: String,
        items: List<Pair<Int, Int>>,
        fulfillmentMethod: String,
        paymentMethod: String,
        scheduledFor: String?,
        deliveryAddress: String?,
        deliveryZoneId: Int?,
        comment: String?
    ): FoodSellerOrderDetailDto {
        // Method names are lowercased. Blank schedule, address and comment values are sent as
        // explicit JSON nulls. The items list is built the same way as in updateOrder.
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("storefront_id", storefrontId.coerceAtLeast(1))
            put("customer_phone", customerPhone.trim())
            put("customer_name", customerName.trim())
            put("fulfillment_method", fulfillmentMethod.trim().lowercase())
            put("payment_method", paymentMethod.trim().lowercase())
            if (!scheduledFor.isNullOrBlank()) put("scheduled_for", scheduledFor.trim()) else put("scheduled_for", JSONObject.NULL)
            if (!deliveryAddress.isNullOrBlank()) put("delivery_address", deliveryAddress.trim()) else put("delivery_address", JSONObject.NULL)
            // The delivery zone id is sent only when it is positive; otherwise the key is left out
            // rather than set to null.
            if (deliveryZoneId != null && deliveryZoneId > 0) put("delivery_zone_id", deliveryZoneId)
            if (!comment.isNullOrBlank()) put("comment", comment.trim()) else put("comment", JSONObject.NULL)
            val arr = JSONArray()
            items.forEach { (productId, quantity) ->
                arr.put(JSONObject().apply {
                    put("product_id", productId)
                    put("quantity", quantity)
                })
            }
            put("items", arr)
        }
        // Posts to the manual-order endpoint. The reply is parsed as the created order's detail.
        val response = requestJson("POST", "https://seller-api.example/api/seller/food/orders/manual", userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    /**
     * Maps a storefront object. Visibility and open state default to true here, and missing
     * working hours give an empty list.
     */
    private fun parseStorefront(obj: JSONObject): FoodSellerStorefrontDto {
        val wh = obj.optJSONArray("working_hours") ?: JSONArray()
        // The ETA bounds are read with fallbacks of 20 and 45, and the upper bound is raised to
        // the lower one when needed. For example, min 60 with max missing gives 60 and 60. The
        // courier wait values use the MIN_VALUE sentinel, so a missing value is null before
        // clamping.
        return FoodSellerStorefrontDto(
            id = obj.optInt("id", 0),
            organizationId = obj.optInt("organization_id", 0),
            title = obj.optString("title", "").ifBlank { "\u0420\u2019\u0420\u0451\u0421\u201a\u0421\u0402\u0420\u0451\u0420\u0405\u0420\u00b0 #${obj.optInt("id", 0)}" },
            description = obj.optString("description", "").takeIf { it.isNotBlank() },
            isActive = obj.optBoolean("is_active", true),
            isOpen = obj.optBoolean("is_open", true),
            minEtaMinutes = obj.optInt("min_eta_minutes", 20).coerceAtLeast(1),
            maxEtaMinutes = obj.optInt("max_eta_minutes", 45).coerceAtLeast(obj.optInt("min_eta_minutes", 20).coerceAtLeast(1)),
            courierWaitFreeMinutes = obj.optInt("courier_wait_free_minutes", Int.MIN_VALUE)
                .takeIf { it != Int.MIN_VALUE }
                ?.coerceIn(0, 24 * 60),
            courierWaitPaidEnabled = obj.optBoolean("courier_wait_paid_enabled", false),
            courierWaitPaidTokensPerMinute = obj.optInt("courier_wait_paid_tokens_per_minute", Int.MIN_VALUE)
                .takeIf { it != Int.MIN_VALUE }
                ?.coerceIn(0, 1000),
            courierWaitArrivalQrEnabled = obj.optBoolean("courier_wait_arrival_qr_enabled", false),
            courierWaitArrivalQrRotatedAt = obj.optString("courier_wait_arrival_qr_rotated_at", "").takeIf { it.isNotBlank() },
            workingHours = buildList {
                // A day defaults to closed when is_closed is absent. Blank open or close times
                // become null.
                for (i in 0 until wh.length()) {
                    val item = wh.optJSONObject(i) ?: continue
                    add(
                        FoodWorkingHoursDto(
                            dayOfWeek = item.optInt("day_of_week", 0),
                            isClosed = item.optBoolean("is_closed", true),
                            openTime = item.optString("open_time", "").takeIf { it.isNotBlank() },
                            closeTime = item.optString("close_time", "").takeIf { it.isNotBlank() },
                        )
                    )
                }
            }
        )
    }

    /**
     * The title falls back to a fixed prefix plus the id. All visit counters are floored at 0, and
     * status defaults to active.
     */
    private fun parseQrCampaign(obj: JSONObject): FoodSellerQrCampaignDto {
        return FoodSellerQrCampaignDto(
            id = obj.optInt("id", 0),
            storefrontId = obj.optInt("storefront_id", 0),
            storefrontTitle = optNullableString(obj, "storefront_title"),
            title = obj.optString("title", "").ifBlank { "QR-кампания #${obj.optInt("id", 0)}" },
            description = optNullableString(obj, "description"),
            targetUrl = obj.optString("target_url", ""),
            status = obj.optString("status", "active"),
            startsAt = optNullableString(obj, "starts_at"),
            endsAt = optNullableString(obj, "ends_at"),
            qrLinksCount = obj.optInt("qr_links_count", 0).coerceAtLeast(0),
            visitsCount = obj.optInt("visits_count", 0).coerceAtLeast(0),
            visitsToday = obj.optInt("visits_today", 0).coerceAtLeast(0),
            visits7d = obj.optInt("visits_7d", 0).coerceAtLeast(0),
            serviceCityTimezone = obj.optString("service_city_timezone", "Europe/Moscow").takeIf { it.isNotBlank() } ?: "Europe/Moscow",
            createdAt = optNullableString(obj, "created_at"),
            updatedAt = optNullableString(obj, "updated_at"),
        )
    }

    /**
     * Missing sections fall back to empty objects. An absent campaign yields a placeholder
     * campaign with id 0.
     */
    private fun parseQrReport(root: JSONObject): FoodSellerQrReportDto {
        val campaign = parseQrCampaign(root.optJSONObject("campaign") ?: JSONObject())
        val range = root.optJSONObject("range") ?: JSONObject()
        val summary = root.optJSONObject("summary") ?: JSONObject()
        val analysis = root.optJSONObject("analysis") ?: JSONObject()
        // The report timezone comes from range and falls back to the campaign's timezone.
        // weakLinksCount is only the length of the weak_links array; its entries are not parsed.
        return FoodSellerQrReportDto(
            campaign = campaign,
            serverNow = optNullableString(root, "server_now"),
            timezone = range.optString("timezone", campaign.serviceCityTimezone).ifBlank { campaign.serviceCityTimezone },
            dateFrom = range.optString("date_from", ""),
            dateTo = range.optString("date_to", ""),
            total = summary.optInt("total", 0).coerceAtLeast(0),
            today = summary.optInt("today", 0).coerceAtLeast(0),
            last7d = summary.optInt("last_7d", 0).coerceAtLeast(0),
            qrLinksCount = summary.optInt("qr_links_count", 0).coerceAtLeast(0),
            activeQrLinksCount = summary.optInt("active_qr_links_count", 0).coerceAtLeast(0),
            series = parseQrSeries(root.optJSONArray("series")),
            devices = parseQrDevices(root.optJSONArray("devices")),
            links = parseQrPoints(root.optJSONArray("links")),
            analysis = FoodSellerQrAnalysisDto(
                bestLinkTitle = analysis.optJSONObject("best_link")?.optString("title", "")?.takeIf { it.isNotBlank() },
                bestBucketLabel = analysis.optJSONObject("best_bucket")?.optString("label", "")?.takeIf { it.isNotBlank() },
                trend = analysis.optString("trend", "stable"),
                weakLinksCount = analysis.optJSONArray("weak_links")?.length() ?: 0,
            ),
        )
    }

    /**
     * A null array gives an empty list, and entries that are not objects are skipped. The device
     * and link parsers below follow the same pattern.
     */
    private fun parseQrSeries(items: JSONArray?): List<FoodSellerQrSeriesPointDto> = buildList {
        if (items == null) return@buildList
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            add(
                FoodSellerQrSeriesPointDto(
                    bucket = item.optString("bucket", ""),
                    label = item.optString("label", ""),
                    total = item.optInt("total", 0).coerceAtLeast(0),
                )
            )
        }
    }

    /**
     * The device type defaults to other and the total is floored at 0.
     */
    private fun parseQrDevices(items: JSONArray?): List<FoodSellerQrDeviceDto> = buildList {
        if (items == null) return@buildList
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            add(
                FoodSellerQrDeviceDto(
                    deviceType = item.optString("device_type", "other"),
                    total = item.optInt("total", 0).coerceAtLeast(0),
                )
            )
        }
    }

    /**
     * Each link's title falls back to a fixed prefix plus its id. All per-platform visit counts
     * are floored at 0.
     */
    private fun parseQrPoints(items: JSONArray?): List<FoodSellerQrPointDto> = buildList {
        if (items == null) return@buildList
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            add(
                FoodSellerQrPointDto(
                    id = item.optInt("id", 0),
                    campaignId = item.optInt("campaign_id", 0),
                    title = item.optString("title", "").ifBlank { "QR-точка #${item.optInt("id", 0)}" },
                    district = optNullableString(item, "district"),
                    placement = optNullableString(item, "placement"),
                    status = item.optString("status", "active"),
                    visitsCount = item.optInt("visits_count", 0).coerceAtLeast(0),
                    visitsAndroid = item.optInt("visits_android", 0).coerceAtLeast(0),
                    visitsIphone = item.optInt("visits_iphone", 0).coerceAtLeast(0),
                    visitsOther = item.optInt("visits_other", 0).coerceAtLeast(0),
                )
            )
        }
    }

    /**
     * A blank name is replaced by a fixed label plus the id. A category defaults to active.
     */
    private fun parseCategory(obj: JSONObject): FoodSellerCategoryDto {
        return FoodSellerCategoryDto(
            id = obj.optInt("id", 0),
            storefrontId = obj.optInt("storefront_id", 0),
            name = obj.optString("name", "").ifBlank { "\u0420\u0459\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u0456\u0420\u0455\u0421\u0402\u0420\u0451\u0421\u040f #${obj.optInt("id", 0)}" },
            sortOrder = obj.optInt("sort_order", 0),
            isActive = obj.optBoolean("is_active", true),
        )
    }

    /**
     * oldPrice and sellerNetTargetAmount become null when missing or negative, and the nutrition
     * values become null when missing or not finite. extraImages accepts either a JSON string
     * holding array text or a real array, because optString returns an array's text form.
     */
    private fun parseProduct(obj: JSONObject): FoodSellerProductDto {
        return FoodSellerProductDto(
            id = obj.optInt("id", 0),
            storefrontId = obj.optInt("storefront_id", 0),
            categoryId = obj.optInt("category_id", 0),
            subcategoryId = obj.optInt("subcategory_id", 0).takeIf { it > 0 },
            name = obj.optString("name", "").ifBlank { "\u0420\u045e\u0420\u0455\u0420\u0406\u0420\u00b0\u0421\u0402 #${obj.optInt("id", 0)}" },
            description = optNullableString(obj, "description"),
            imageUrl = obj.optString("image_url", "").takeIf { it.isNotBlank() },
            price = obj.optInt("price", 0),
            oldPrice = obj.optInt("old_price", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it >= 0 },
            sortOrder = obj.optInt("sort_order", 0),
            isActive = obj.optBoolean("is_active", true),
            ingredients = optNullableString(obj, "ingredients"),
            calories = obj.optDouble("calories", Double.NaN).takeIf { it.isFinite() },
            proteins = obj.optDouble("proteins", Double.NaN).takeIf { it.isFinite() },
            fats = obj.optDouble("fats", Double.NaN).takeIf { it.isFinite() },
            carbs = obj.optDouble("carbs", Double.NaN).takeIf { it.isFinite() },
            sellerPriceMode = obj.optString("seller_price_mode", "client_price").ifBlank { "client_price" },
            sellerNetTargetAmount = obj.optInt("seller_net_target_amount", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it >= 0 },
            financePreview = obj.optJSONObject("finance_preview")?.let(::parseFinancePreview),
            extraImages = parseJsonStringArray(obj.optString("extra_images", "")),
        )
    }

    /**
     * The id is null unless it is positive. Percentages and amounts are floored at 0, and the text
     * settings fall back to fixed defaults when blank.
     */
    private fun parseFinanceRule(obj: JSONObject?): FoodSellerFinanceRuleDto? {
        if (obj == null) return null
        return FoodSellerFinanceRuleDto(
            id = obj.optInt("id", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it > 0 },
            scopeType = obj.optString("scope_type", "global").ifBlank { "global" },
            title = obj.optString("title", "").ifBlank { "Food finance" },
            commissionPercentBps = obj.optInt("commission_percent_bps", 0).coerceAtLeast(0),
            commissionFixedAmount = obj.optInt("commission_fixed_amount", 0).coerceAtLeast(0),
            commissionMinAmount = obj.optInt("commission_min_amount", 0).coerceAtLeast(0),
            acquiringPercentBps = obj.optInt("acquiring_percent_bps", 0).coerceAtLeast(0),
            acquiringFixedAmount = obj.optInt("acquiring_fixed_amount", 0).coerceAtLeast(0),
            roundingMode = obj.optString("rounding_mode", "rub").ifBlank { "rub" },
            reversePriceRoundingMode = obj.optString("reverse_price_rounding_mode", "rub").ifBlank { "rub" },
            sellerPriceModeDefault = obj.optString("seller_price_mode_default", "client_price").ifBlank { "client_price" },
        )
    }

    /**
     * The commission falls back to an alternate commission key when commission_amount is missing.
     * For example, a reply with only that alternate key set to 120 gives 120; when both are
     * present, commission_amount wins.
     */
    private fun parseFinancePreview(raw: JSONObject): FoodSellerFinancePreviewDto {
        return FoodSellerFinancePreviewDto(
            rule = parseFinanceRule(raw.optJSONObject("rule")),
            mode = raw.optString("mode", "client_price").ifBlank { "client_price" },
            clientPrice = raw.optInt("client_price", 0).coerceAtLeast(0),
            sellerNetTargetAmount = raw.optInt("seller_net_target_amount", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it >= 0 },
            financeBaseAmount = raw.optInt("finance_base_amount", 0).coerceAtLeast(0),
            commissionAmount = raw.optInt("commission_amount", raw.optInt("kupol_commission_amount", 0)).coerceAtLeast(0),
            acquiringAmount = raw.optInt("acquiring_amount", 0).coerceAtLeast(0),
            sellerPayoutAmount = raw.optInt("seller_payout_amount", 0).coerceAtLeast(0),
        )
    }

    /**
     * A missing finance object gives null. The rule id is null unless it is positive.
     */
    private fun parseOrderFinance(raw: JSONObject?): FoodSellerOrderFinanceDto? {
        if (raw == null) return null
        val ruleId = raw.optInt("rule_id", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it > 0 }
        return FoodSellerOrderFinanceDto(
            ruleId = ruleId,
            financeBaseAmount = raw.optInt("finance_base_amount", 0).coerceAtLeast(0),
            commissionAmount = raw.optInt("commission_amount", 0).coerceAtLeast(0),
            acquiringAmount = raw.optInt("acquiring_amount", 0).coerceAtLeast(0),
            sellerPayoutAmount = raw.optInt("seller_payout_amount", 0).coerceAtLeast(0),
            calculatedAt = raw.optNullableString("calculated_at"),
            financeVersion = raw.optNullableString("finance_version"),
        )
    }

    /**
     * A missing money object gives null, and every amount is floored at 0.
     */
    private fun parseOrderMoney(raw: JSONObject?): FoodSellerOrderMoneyDto? {
        if (raw == null) return null
        return FoodSellerOrderMoneyDto(
            foodCustomerAmount = raw.optInt("food_customer_amount", 0).coerceAtLeast(0),
            customerDeliveryAmount = raw.optInt("customer_delivery_amount", 0).coerceAtLeast(0),
            sellerDeliveryAmount = raw.optInt("seller_delivery_amount", 0).coerceAtLeast(0),
            platformDeliverySubsidyAmount = raw.optInt("platform_delivery_subsidy_amount", 0).coerceAtLeast(0),
            customerTotalAmount = raw.optInt("customer_total_amount", 0).coerceAtLeast(0),
            deliveryPayerSource = raw.optNullableString("delivery_payer_source"),
            platformCommissionAmount = raw.optInt("platform_commission_amount", 0).coerceAtLeast(0),
            acquiringAmount = raw.optInt("acquiring_amount", 0).coerceAtLeast(0),
            sellerPayoutAmount = raw.optInt("seller_payout_amount", 0).coerceAtLeast(0),
        )
    }

    /**
     * Blank input or text that fails to parse as a JSON array gives an empty list, because
     * runCatching swallows the JSONException. For example, ["a.jpg", "", " b.jpg "] gives a.jpg
     * and b.jpg.
     */
    private fun parseJsonStringArray(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        return runCatching {
            JSONArray(raw.trim()).let { arr ->
                buildList {
                    for (index in 0 until arr.length()) {
                        val next = arr.optString(index, "").trim()
                        if (next.isNotBlank()) add(next)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Builds the list form of an order; parseOrderDetail repeats the same field mapping. A blank
     * public code falls back to the id as text, status defaults to new, and positive-only ids
     * become null otherwise.
     */
    private fun parseOrder(raw: JSONObject): FoodSellerOrderDto = FoodSellerOrderDto(
        id = raw.optInt("id", 0),
        publicCode = raw.optString("public_code", "").ifBlank { raw.optInt("id", 0).toString() },
        storefrontId = raw.optInt("storefront_id", 0),
        organizationId = raw.optInt("organization_id", 0),
        customerUserId = raw.optInt("customer_user_id", 0),
        customerName = raw.optNullableString("customer_name"),
        customerPhone = raw.optNullableString("customer_phone"),
        customerAvatarUrl = raw.optNullableString("customer_avatar_url"),
        status = raw.optString("status", "new").ifBlank { "new" },
        customerComment = raw.optNullableString("customer_comment"),
        sellerComment = raw.optNullableString("seller_comment"),
        fulfillmentMethod = raw.optNullableString("fulfillment_method"),
        deliveryZoneId = raw.optInt("delivery_zone_id", 0).takeIf { it > 0 },
        deliveryZoneTitle = raw.optNullableString("delivery_zone_title"),
        deliveryAddress = raw.optNullableString("delivery_address"),
        deliveryAddressShort = raw.optNullableString("delivery_address_short"),
        serviceCityTimezone = raw.optNullableString("service_city_timezone"),
        scheduledFor = raw.optNullableString("scheduled_for"),
        customerDueAt = raw.optNullableString("customer_due_at"),
        customerDueAtSource = raw.optNullableString("customer_due_at_source"),
        deliveryStatus = raw.optNullableString("delivery_status"),
        courierRequestId = raw.optInt("courier_request_id", 0)?.takeIf { it > 0 },
        payerSource = raw.optNullableString("payer_source"),
        payerOrganizationId = raw.optInt("payer_organization_id", 0)?.takeIf { it > 0 },
        payerOrganizationName = raw.optNullableString("payer_organization_name"),
        paymentMethod = raw.optNullableString("payment_method"),
        paymentStatus = raw.optNullableString("payment_status"),
        readyAt = raw.optNullableString("ready_at"),
        totalAmount = raw.optInt("total_amount", 0),
        itemsCount = raw.optInt("items_count", 0),
        chatUnreadCount = raw.optInt("chat_unread_count", 0).coerceAtLeast(0),
        chatLastMessageAt = raw.optNullableString("chat_last_message_at"),
        chatLastMessagePreview = raw.optNullableString("chat_last_message_preview"),
        createdAt = raw.optNullableString("created_at"),
        money = parseOrderMoney(raw.optJSONObject("money")),
        finance = parseOrderFinance(raw.optJSONObject("finance")),
    )

    /**
     * A null input gives null, which the cash confirmation methods turn into an error. Amounts are
     * floored at 0, and a missing events array gives an empty list.
     */
    private fun parseCustomerPayment(raw: JSONObject?): CourierCustomerPaymentDto? {
        if (raw == null) return null
        val eventsJson = raw.optJSONArray("events")
        return CourierCustomerPaymentDto(
            id = raw.optInt("id", 0),
            expectedMethod = raw.optNullableString("expected_method"),
            actualMethod = raw.optNullableString("actual_method"),
            amountKopecks = raw.optInt("amount_kopecks", 0).coerceAtLeast(0),
            status = raw.optNullableString("status"),
            collectionFailureComment = raw.optNullableString("collection_failure_comment"),
            collectedAt = raw.optNullableString("collected_at"),
            cashHandedOverAt = raw.optNullableString("cash_handed_over_at"),
            cashReceivedAt = raw.optNullableString("cash_received_at"),
            disputedAt = raw.optNullableString("disputed_at"),
            disputeComment = raw.optNullableString("dispute_comment"),
            events = buildList {
                if (eventsJson != null) {
                    for (index in 0 until eventsJson.length()) {
                        val next = eventsJson.optJSONObject(index) ?: continue
                        add(
                            CourierCustomerPaymentEventDto(
                                id = next.optInt("id", 0),
                                actorRole = next.optNullableString("actor_role"),
                                eventType = next.optNullableString("event_type"),
                                fromStatus = next.optNullableString("from_status"),
                                toStatus = next.optNullableString("to_status"),
                                actualMethod = next.optNullableString("actual_method"),
                                amountKopecks = next.optInt("amount_kopecks", 0).coerceAtLeast(0),
                                comment = next.optNullableString("comment"),
                                createdAt = next.optNullableString("created_at"),
                            )
                        )
                    }
                }
            },
        )
    }

    /**
     * Maps one courier request row. A blank delivery address reads as "-", source type defaults to
     * free_call, and status defaults to new.
     */
    private fun parseCourierRequestListItem(raw: JSONObject): FoodSellerCourierRequestListItemDto =
        FoodSellerCourierRequestListItemDto(
            id = raw.optInt("id", 0),
            publicCode = raw.optString("public_code", "").trim(),
            status = raw.optString("status", "new").ifBlank { "new" },
            sourceType = raw.optString("source_type", "free_call").trim().ifBlank { "free_call" },
            foodOrderId = raw.optInt("food_order_id", 0).takeIf { it > 0 },
            foodOrderCode = raw.optNullableString("food_order_code"),
            storefrontId = raw.optInt("storefront_id", 0),
            organizationId = raw.optInt("organization_id", 0),
            pickupPointId = raw.optInt("pickup_point_id", 0),
            pickupPointTitle = raw.optNullableString("pickup_point_title"),
            pickupPointAddress = raw.optNullableString("pickup_point_address"),
            serviceCityTimezone = raw.optNullableString("service_city_timezone"),
            deliveryAddress = raw.optString("delivery_address", "").ifBlank { "-" },
            scheduledFor = raw.optNullableString("scheduled_for"),
            deliveryDeadlineAt = raw.optNullableString("delivery_deadline_at"),
            deliveredAt = raw.optNullableString("delivered_at"),
            pickupWaiting = parsePickupWaiting(raw.optJSONObject("pickup_waiting")),
            payerSource = raw.optNullableString("payer_source"),
            payerOrganizationId = raw.optInt("payer_organization_id", 0).takeIf { it > 0 },
            payerOrganizationName = raw.optNullableString("payer_organization_name"),
            recipientName = raw.optNullableString("recipient_name"),
            recipientPhone = raw.optNullableString("recipient_phone"),
            acceptedCourierName = raw.optNullableString("accepted_courier_name"),
            acceptedCourierPhone = raw.optNullableString("accepted_courier_phone"),
            acceptedCourierType = raw.optNullableString("accepted_courier_type"),
            acceptedCourierBicycleModel = raw.optNullableString("accepted_courier_bicycle_model"),
            acceptedCourierCarBrand = raw.optNullableString("accepted_courier_car_brand"),
            acceptedCourierCarModel = raw.optNullableString("accepted_courier_car_model"),
            acceptedCourierCarPlate = raw.optNullableString("accepted_courier_car_plate"),
            customerComment = raw.optNullableString("customer_comment"),
            chargedTokens = raw.optInt("charged_tokens", 0).coerceAtLeast(0),
            refundedTokens = raw.optInt("refunded_tokens", 0).coerceAtLeast(0),
            netChargedTokens = raw.optInt("net_charged_tokens", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.coerceAtLeast(0),
            estimatedTokens = if (raw.has("estimated_tokens") && !raw.isNull("estimated_tokens")) {
                // The estimate is null when the key is missing, JSON null or non-numeric.
                // Otherwise it is floored at 0, so an estimate of 0 stays 0.
                raw.optInt("estimated_tokens", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.coerceAtLeast(0)
            } else {
                null
            },
            paymentStatus = raw.optNullableString("payment_status"),
            customerPayment = parseCustomerPayment(raw.optJSONObject("customer_payment")),
            scheduledDispatchStartsAt = raw.optNullableString("scheduled_dispatch_starts_at"),
            scheduledDispatchAutoStartEnabled = raw.optBoolean("scheduled_dispatch_auto_start_enabled", true),
            createdAt = raw.optNullableString("created_at"),
            updatedAt = raw.optNullableString("updated_at"),
            recipientLinkSent = raw.optJSONObject("recipient_share_link") != null,
            recipientLinkOpenedAt = raw.optJSONObject("recipient_share_link")?.optNullableString("recipient_opened_at"),
            containsEnergyDrinks18Plus = raw.optBoolean("contains_energy_drinks_18_plus", false),
        )

    /**
     * Returns null unless a non-blank url exists. shareText falls back to url, and smsText falls
     * back to share_text and then to url.
     */
    private fun parseDeliveryShareLink(raw: JSONObject?): DeliveryShareLinkDto? {
        if (raw == null) return null
        val url = raw.optNullableString("url") ?: return null
        return DeliveryShareLinkDto(
            url = url,
            shareText = raw.optNullableString("share_text") ?: url,
            smsText = raw.optNullableString("sms_text") ?: raw.optNullableString("share_text") ?: url,
        )
    }

    fun createDeliveryShareLink(organizationId: Int, requestId: Int, userId: Int): DeliveryShareLinkDto {
        // Asks for a share link for the clamped request id.
        val parsed = requestJson(
            "POST",
            "https://service.example/api/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/share-link",
            userId,
            JSONObject().put("organization_id", organizationId.coerceAtLeast(1)),
        )
        // A blank reply, or a reply without a url, throws IllegalStateException rather than
        // returning null.
        return parseDeliveryShareLink(parsed ?: JSONObject())
            ?: throw IllegalStateException("Сервер не вернул ссылку")
    }

    fun markDeliveryShareSent(organizationId: Int, requestId: Int, userId: Int, channel: String) {
        // Records which channel was used; the channel string is sent untrimmed, exactly as given.
        requestJson(
            "POST",
            "https://service.example/api/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/share-link/sent",
            userId,
            JSONObject()
                .put("organization_id", organizationId.coerceAtLeast(1))
                .put("channel", channel),
        )
    }

    /**
     * A missing object gives null. freeMinutes uses the MIN_VALUE sentinel, so absence is null,
     * and a non-finite arrival distance becomes null.
     */
    private fun parsePickupWaiting(raw: JSONObject?): CourierPickupWaitingDto? {
        if (raw == null) return null
        val arrivalDistance = raw.optDouble("arrival_distance_m", Double.NaN)
        return CourierPickupWaitingDto(
            active = raw.optBoolean("active", false),
            startedAt = raw.optNullableString("started_at"),
            freeUntil = raw.optNullableString("free_until"),
            finishedAt = raw.optNullableString("finished_at"),
            freeMinutes = raw.optInt("free_minutes", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            paidEnabled = raw.optBoolean("paid_enabled", false),
            paidTokensPerMinute = raw.optInt("paid_tokens_per_minute", 0).coerceAtLeast(0),
            paidMinutes = raw.optInt("paid_minutes", 0).coerceAtLeast(0),
            chargedTokens = raw.optInt("charged_tokens", 0).coerceAtLeast(0),
            chargedAt = raw.optNullableString("charged_at"),
            confirmationMethod = raw.optNullableString("confirmation_method"),
            arrivalDistanceM = if (arrivalDistance.isFinite()) arrivalDistance else null,
            locationSuspicious = raw.optBoolean("location_suspicious", false),
        )
    }

    private fun parseCourierDeliveryTrack(
        obj: JSONObject,
        fallbackRequestId: Int,
    ): FoodSellerCourierDeliveryTrackDto {
        // Points without finite coordinates are dropped. The parsed list can therefore be shorter
        // than the raw array.
        val pointsArray = obj.optJSONArray("points") ?: JSONArray()
        val points = mutableListOf<FoodSellerCourierDeliveryTrackPointDto>()
        for (i in 0 until pointsArray.length()) {
            val pointObj = pointsArray.optJSONObject(i) ?: continue
            parseCourierDeliveryTrackPoint(pointObj)?.let(points::add)
        }
        // The point totals fall back to the number of points kept after dropping, and they are
        // floored at 0. requestId falls back to the id the caller requested.
        return FoodSellerCourierDeliveryTrackDto(
            requestId = obj.optInt("request_id", fallbackRequestId),
            status = obj.optString("status", "new").ifBlank { "new" },
            isActive = obj.optBoolean("is_active", false),
            trackingStarted = obj.optBoolean("tracking_started", false),
            deliveryStartAt = obj.optNullableString("delivery_start_at"),
            deliveredAt = obj.optNullableString("delivered_at"),
            serviceCityTimezone = obj.optNullableString("service_city_timezone"),
            pickupPointTitle = obj.optNullableString("pickup_point_title"),
            deliveryAddress = obj.optNullableString("delivery_address"),
            startMarker = parseCourierDeliveryTrackMarker(obj.optJSONObject("start_marker")),
            finishMarker = parseCourierDeliveryTrackMarker(obj.optJSONObject("finish_marker")),
            latestPoint = parseCourierDeliveryTrackPoint(obj.optJSONObject("latest_point")),
            points = points,
            pointsTotal = obj.optInt("points_total", points.size).coerceAtLeast(0),
            displayPointsTotal = obj.optInt("display_points_total", points.size).coerceAtLeast(0),
            updatedAt = obj.optNullableString("updated_at"),
        )
    }

    /**
     * A point needs both coordinates to be finite; otherwise it yields null, and the caller drops
     * it or leaves latestPoint null.
     */
    private fun parseCourierDeliveryTrackPoint(obj: JSONObject?): FoodSellerCourierDeliveryTrackPointDto? {
        if (obj == null) return null
        val lat = obj.optDouble("lat", Double.NaN)
        val lng = obj.optDouble("lng", Double.NaN)
        if (!lat.isFinite() || !lng.isFinite()) return null
        return FoodSellerCourierDeliveryTrackPointDto(
            lat = lat,
            lng = lng,
            recordedAt = obj.optNullableString("recorded_at"),
            accuracyM = obj.optDouble("accuracy_m", Double.NaN).takeIf { it.isFinite() },
            speedMps = obj.optDouble("speed_mps", Double.NaN).takeIf { it.isFinite() },
        )
    }

    /**
     * A marker follows the same coordinate rule as a point. A blank label gets a fixed fallback.
     */
    private fun parseCourierDeliveryTrackMarker(obj: JSONObject?): FoodSellerCourierDeliveryTrackMarkerDto? {
        if (obj == null) return null
        val lat = obj.optDouble("lat", Double.NaN)
        val lng = obj.optDouble("lng", Double.NaN)
        if (!lat.isFinite() || !lng.isFinite()) return null
        return FoodSellerCourierDeliveryTrackMarkerDto(
            label = obj.optString("label", "").ifBlank { "\u0420\u045a\u0420\u00b0\u0421\u0402\u0420\u0454\u0420\u00b5\u0421\u0402" },
            lat = lat,
            lng = lng,
            eventAt = obj.optNullableString("event_at"),
        )
    }

    /**
     * Maps the full order: line items, status events and the same header fields as parseOrder.
     * Missing items or events arrays give empty lists.
     */
    private fun parseOrderDetail(obj: JSONObject): FoodSellerOrderDetailDto {
        val itemsArray = obj.optJSONArray("items") ?: JSONArray()
        val eventsArray = obj.optJSONArray("events") ?: JSONArray()

        val items = mutableListOf<FoodSellerOrderItemDto>()
        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(i) ?: continue
            // productId is null unless positive. A blank product name gets a fixed fallback, and
            // prices and quantities default to 0 without clamping.
            items.add(
                FoodSellerOrderItemDto(
                    id = item.optInt("id", 0),
                    productId = item.optInt("product_id", 0).takeIf { it > 0 },
                    productName = item.optString("product_name", "").ifBlank { "\u0420\u045e\u0420\u0455\u0420\u0406\u0420\u00b0\u0421\u0402" },
                    unitPrice = item.optInt("unit_price", 0),
                    quantity = item.optInt("quantity", 0),
                    lineTotal = item.optInt("line_total", 0),
                )
            )
        }

        val events = mutableListOf<FoodSellerOrderEventDto>()
        for (i in 0 until eventsArray.length()) {
            val event = eventsArray.optJSONObject(i) ?: continue
            // A blank target status reads as new. actorUserId is null unless positive.
            events.add(
                FoodSellerOrderEventDto(
                    id = event.optInt("id", 0),
                    fromStatus = event.optNullableString("from_status"),
                    toStatus = event.optString("to_status", "").ifBlank { "new" },
                    actorUserId = event.optInt("actor_user_id", 0).takeIf { it > 0 },
                    actorUserName = event.optNullableString("actor_user_name"),
                    note = event.optNullableString("note"),
                    createdAt = event.optNullableString("created_at"),
                )
            )
        }

        return FoodSellerOrderDetailDto(
            id = obj.optInt("id", 0),
            publicCode = obj.optString("public_code", "").ifBlank { obj.optInt("id", 0).toString() },
            storefrontId = obj.optInt("storefront_id", 0),
            organizationId = obj.optInt("organization_id", 0),
            customerUserId = obj.optInt("customer_user_id", 0),
            customerName = obj.optNullableString("customer_name"),
            customerPhone = obj.optNullableString("customer_phone"),
            customerAvatarUrl = obj.optNullableString("customer_avatar_url"),
            status = obj.optString("status", "new").ifBlank { "new" },
            customerComment = obj.optNullableString("customer_comment"),
            sellerComment = obj.optNullableString("seller_comment"),
            fulfillmentMethod = obj.optNullableString("fulfillment_method"),
            deliveryZoneId = obj.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryZoneTitle = obj.optNullableString("delivery_zone_title"),
            deliveryAddress = obj.optNullableString("delivery_address"),
            deliveryAddressShort = obj.optNullableString("delivery_address_short"),
            serviceCityTimezone = obj.optNullableString("service_city_timezone"),
            scheduledFor = obj.optNullableString("scheduled_for"),
            customerDueAt = obj.optNullableString("customer_due_at"),
            customerDueAtSource = obj.optNullableString("customer_due_at_source"),
            deliveryStatus = obj.optNullableString("delivery_status"),
            courierRequestId = obj.optInt("courier_request_id", 0).takeIf { it > 0 },
            payerSource = obj.optNullableString("payer_source"),
            payerOrganizationId = obj.optInt("payer_organization_id", 0).takeIf { it > 0 },
            payerOrganizationName = obj.optNullableString("payer_organization_name"),
            paymentMethod = obj.optNullableString("payment_method"),
            paymentStatus = obj.optNullableString("payment_status"),
            readyAt = obj.optNullableString("ready_at"),
            totalAmount = obj.optInt("total_amount", 0),
            itemsCount = obj.optInt("items_count", 0),
            chatUnreadCount = obj.optInt("chat_unread_count", 0).coerceAtLeast(0),
            chatLastMessageAt = obj.optNullableString("chat_last_message_at"),
            chatLastMessagePreview = obj.optNullableString("chat_last_message_preview"),
            createdAt = obj.optNullableString("created_at"),
            items = items,
            events = events,
            money = parseOrderMoney(obj.optJSONObject("money")),
            finance = parseOrderFinance(obj.optJSONObject("finance")),
        )
    }

    /**
     * A missing messages array gives an empty list. publicCode falls back to the order id as text,
     * and canSend defaults to true.
     */
    private fun parseOrderChat(obj: JSONObject): FoodSellerOrderChatDto {
        val messagesArray = obj.optJSONArray("messages")
        val messages = mutableListOf<CourierRequestChatMessageDto>()
        if (messagesArray != null) {
            for (i in 0 until messagesArray.length()) {
                val item = messagesArray.optJSONObject(i) ?: continue
                messages.add(parseOrderChatMessage(item))
            }
        }
        return FoodSellerOrderChatDto(
            chatId = obj.optInt("chat_id", 0),
            orderId = obj.optInt("order_id", 0),
            publicCode = obj.optString("public_code", "").ifBlank { obj.optInt("order_id", 0).toString() },
            orderStatus = obj.optString("order_status", "").ifBlank { "new" },
            actorRole = obj.optString("actor_role", "").ifBlank { "seller" },
            counterpartName = obj.optNullableString("counterpart_name"),
            isReadOnly = obj.optBoolean("is_read_only", false),
            canSend = obj.optBoolean("can_send", true),
            lastReadMessageId = obj.optInt("last_read_message_id", 0).takeIf { it > 0 },
            unreadCount = obj.optInt("unread_count", 0).coerceAtLeast(0),
            lastMessageId = obj.optInt("last_message_id", 0).takeIf { it > 0 },
            messages = messages,
        )
    }

    /**
     * isMine is checked with has rather than a fallback, so an explicit false from the server is
     * kept. fallbackMine applies only when the key is absent. The role defaults to seller and the
     * type to text.
     */
    private fun parseOrderChatMessage(obj: JSONObject, fallbackMine: Boolean = false): CourierRequestChatMessageDto {
        return CourierRequestChatMessageDto(
            id = obj.optInt("id", 0),
            senderUserId = obj.optInt("sender_user_id", 0),
            senderRole = obj.optString("sender_role", "").ifBlank { "seller" },
            messageType = obj.optString("message_type", "").ifBlank { "text" },
            text = obj.optString("text", "").trim(),
            isMine = if (obj.has("is_mine")) obj.optBoolean("is_mine", false) else fallbackMine,
            createdAt = obj.optNullableString("created_at"),
        )
    }

    /**
     * Returns null for a missing key, a blank value or the text null in any case. Android's
     * optString turns a JSON null into the text null, so this check also catches explicit nulls.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        val value = optString(key, "").trim()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) {
            return null
        }
        return value
    }

    /**
     * The extension above and this two-argument function compile to the same JVM signature,
     * optNullableString(JSONObject, String). The JvmName gives this wrapper a different JVM name
     * so the two can coexist.
     */
    @JvmName("optNullableStringOf")
    private fun optNullableString(obj: JSONObject, key: String): String? = obj.optNullableString(key)

    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun parseNewsList(items: JSONArray?): List<FoodSellerNewsItemDto> {
        val out = mutableListOf<FoodSellerNewsItemDto>()
        if (items == null) return out
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            out.add(parseNews(item))
        }
        return out
    }

    /**
     * A blank title gets a fixed fallback, and a blank preview falls back to the body text. Ids
     * default to 0.
     */
    private fun parseNews(obj: JSONObject): FoodSellerNewsItemDto {
        return FoodSellerNewsItemDto(
            id = obj.optInt("id", 0),
            title = obj.optString("title", "").ifBlank { "\u0420\u00a7\u0421\u201a\u0420\u0455 \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u0456\u0420\u0455" },
            body = obj.optString("body", ""),
            preview = obj.optString("preview", "").ifBlank { obj.optString("body", "") },
            imageUrl = obj.optNullableString("image_url"),
            isRead = obj.optBoolean("is_read", false),
            readAt = obj.optNullableString("read_at"),
            publishedAt = obj.optNullableString("published_at"),
            createdAt = obj.optNullableString("created_at"),
            organizationId = obj.optInt("organization_id", 0),
            storefrontId = obj.optInt("storefront_id", 0),
            pointId = obj.optInt("point_id", 0),
        )
    }

    // HTTP helpers that send JSON and multipart requests, read the responses, and pull a readable
    // message out of error bodies.
    private fun requestJson(
        method: String,
        url: String,
        userId: Int,
        body: JSONObject? = null,
        bearerToken: String? = null,
        sessionCookie: String? = null
    ): JSONObject? {
        // Reads the shared credentials once, so the token and cookie used for this request come
        // from the same sync even if another thread replaces them while the headers are built.
        val auth = signedAuth
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // A user id of 0 or below goes out as 1 in the user header.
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
            // doOutput is set only when there is a body, so bodiless calls send no request entity.
            // use closes the writer, which flushes the body before responseCode is read.
            if (body != null) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }

            // Reading responseCode sends the request and waits for the status. A connect or read
            // timeout throws here as an IOException, and the finally block still disconnects.
            val responseCode = connection.responseCode
            // Error replies are read from errorStream. When that stream is null, raw becomes empty
            // and the error message falls back to a fixed text.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            // Every non-2xx status ends in FoodSellerApiHttpException after AppUpdateGate has seen
            // the status and body. Callers never get a partial result for an error.
            if (responseCode !in 200..299) {
                AppUpdateGate.maybeTrigger(responseCode, raw)
                throw FoodSellerApiHttpException(
                    responseCode,
                    extractErrorMessage(raw)
                )
            }

            // For a successful reply, a blank body gives null, an object is parsed, and anything
            // else not starting with a brace or bracket gives null. A body that starts with a
            // brace but is malformed makes the JSONObject constructor throw JSONException.
            val trimmed = raw.trim()
            when {
                trimmed.isBlank() -> null
                trimmed.startsWith("{") -> JSONObject(trimmed)
                // A bare array is wrapped under items, so list endpoints can return either form
                // and callers read both with optJSONArray("items").
                trimmed.startsWith("[") -> JSONObject().apply { put("items", JSONArray(trimmed)) }
                else -> null
            }
        } finally {
            // The connection is disconnected on every path, including after an exception.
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
        // A random UUID in the boundary keeps the delimiter from appearing by chance inside the
        // file bytes.
        val boundary = "----foodseller${UUID.randomUUID()}"
        // This helper uses only the stored credentials; it has no parameters for explicit
        // overrides.
        val auth = signedAuth
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("x-user-id", userId.coerceAtLeast(1).toString())
            setRequestProperty("X-Selnenix-Mobile-App", "android-webview")
            setRequestProperty("X-Selnenix-Mobile-Version", "1.5.63")
            setRequestProperty("X-Selnenix-Mobile-Version-Code", "10563")
            if (!auth.bearerToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer ${auth.bearerToken}")
            }
            if (!auth.sessionCookie.isNullOrBlank()) {
                setRequestProperty("Cookie", auth.sessionCookie)
            }
        }

        return try {
            // Writes a single part: the opening boundary, the disposition and type headers, a
            // blank line, the raw bytes, and the closing boundary with its trailing double dash.
            // Closing the stream finishes the body before the status is read.
            DataOutputStream(connection.outputStream).use { output ->
                output.writeBytes("--$boundary\r\n")
                output.writeBytes("Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"\r\n")
                output.writeBytes("Content-Type: $mimeType\r\n\r\n")
                output.write(bytes)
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

            // A blank successful body is treated as an empty object. A non-JSON body throws
            // JSONException, which uploadProductImage declares.
            JSONObject(raw.ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds the message for FoodSellerApiHttpException. An empty error body gives a fixed text.
     */
    private fun extractErrorMessage(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "Request failed"
        // Only bodies that look like JSON objects are inspected. Any other body, such as an HTML
        // error page, is returned whole and trimmed.
        if (trimmed.startsWith("{")) {
            return runCatching {
                val json = JSONObject(trimmed)
                // The message value decides the result. An array is joined, a non-blank string is
                // used as is, and anything else falls back to the error field and then to the raw
                // body. A parse failure also returns the raw body.
                when (val messageValue = json.opt("message")) {
                    is JSONArray -> buildString {
                        for (index in 0 until messageValue.length()) {
                            val line = messageValue.optString(index).trim()
                            if (line.isNotBlank()) {
                                // isNotBlank here checks the text built so far, so the separator
                                // appears only between kept lines. For example, ["title required",
                                // " ", "price invalid"] becomes "title required; price invalid".
                                if (isNotBlank()) append("; ")
                                append(line)
                            }
                        }
                    }.ifBlank { trimmed }

                    is String -> messageValue.ifBlank {
                        // A blank message string defers to the error field. For example,
                        // {"message":"","error":"Forbidden"} gives Forbidden.
                        json.optString("error").ifBlank { trimmed }
                    }

                    else -> json.optString("error").ifBlank { trimmed }
                }
            }.getOrElse { trimmed }
        }
        // Reached for bodies that do not start with a brace. The trimmed text itself becomes the
        // exception message.
        return trimmed
    }
}
