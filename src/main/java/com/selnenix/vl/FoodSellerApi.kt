package com.selnenix.vl

import com.selnenix.vl.auth.AuthRepository
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FoodSellerApi {

    private const val BASE_URL = "https://zato-kupol.ru/api/seller/food"
    private const val NEWS_URL = "https://zato-kupol.ru/api/mobile/food/seller/news"
    private const val NETWORK_TIMEOUT_MS = 8000
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    /**
     * The whole snapshot is replaced at once and SignedAuth is immutable, so a reader on another
     * thread sees either the old pair or the new pair, never a mix.
     */
    @Volatile
    private var signedAuth: SignedAuth = SignedAuth()

    /**
     * A missing, empty or whitespace-only token is stored as null, so callers check the token for
     * null only. The returned value is the same snapshot that was just stored.
     */
    fun syncSignedAuth(authRepository: AuthRepository): SignedAuth {
        signedAuth = SignedAuth(
            bearerToken = authRepository.getAccessToken()?.trim()?.takeIf { it.isNotBlank() },
            sessionCookie = authRepository.resolveWebSessionCookie()
        )
        return signedAuth
    }

    fun clearSignedAuth() {
        signedAuth = SignedAuth()
    }

    data class SignedAuth(
        val bearerToken: String? = null,
        val sessionCookie: String? = null
    )

    fun getStorefront(organizationId: Int, userId: Int): FoodSellerStorefrontDto? {
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/storefront?organization_id=${organizationId.coerceAtLeast(1)}",
            userId = userId,
            body = null
        ) ?: return null
        /**
         * A failed request and an empty object both mean "no storefront yet", so callers never get
         * a DTO built from defaults here.
         */
        if (response.length() == 0) return null
        return parseStorefront(response)
    }

    fun getOrganizationFinance(
        organizationId: Int,
        userId: Int,
        bearerToken: String? = null,
        sessionCookie: String? = null
    ): FoodSellerOrganizationFinanceDto {
        // A failed request yields an empty object, so every balance falls back to 0 and the id
        // falls back to the clamped input. Server values are clamped to be non-negative.
        val root = requestJson(
            method = "GET",
            url = "$BASE_URL/organization-finance?organization_id=${organizationId.coerceAtLeast(1)}",
            userId = userId,
            body = null,
            bearerToken = bearerToken,
            sessionCookie = sessionCookie
        ) ?: JSONObject()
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
        val root = requestJson(
            method = "GET",
            url = buildString {
                append(BASE_URL)
                append("/organization-finance-history?organization_id=")
                append(organizationId.coerceAtLeast(1))
                append("&limit=")
                // The page size is kept within 1..100, so 0 becomes 1 and 500 becomes 100. A
                // negative offset becomes 0.
                append(limit.coerceIn(1, 100))
                append("&offset=")
                append(offset.coerceAtLeast(0))
            },
            userId = userId,
            body = null,
            bearerToken = bearerToken,
            sessionCookie = sessionCookie
        ) ?: return emptyList()
        // A missing "items" array gives an empty history, and entries that are not objects are
        // skipped.
        val arr = root.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Delta keeps its sign, since operations can subtract, but debt after the
                // operation never goes below 0.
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

    fun fetchQrCampaigns(organizationId: Int, userId: Int): FoodSellerQrCampaignPageDto {
        val root = requestJson(
            method = "GET",
            url = "$BASE_URL/qr-ads/campaigns?organization_id=${organizationId.coerceAtLeast(1)}&limit=100&offset=0",
            userId = userId,
            body = null
        ) ?: JSONObject()
        val array = root.optJSONArray("items") ?: JSONArray()
        val storefront = root.optJSONObject("storefront")
        val campaigns = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(parseQrCampaign(item))
            }
        }
        // The total falls back to the raw array length, which also counts entries skipped above as
        // non-objects. The timezone falls back to Europe/Moscow when the storefront block or its
        // value is missing or blank.
        return FoodSellerQrCampaignPageDto(
            items = campaigns,
            total = root.optInt("total", array.length()),
            serviceCityTimezone = storefront?.optString("service_city_timezone", "Europe/Moscow")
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
        // Any granularity other than exactly "hour" is sent as "day".
        val params = mutableListOf(
            "organization_id=${organizationId.coerceAtLeast(1)}",
            "granularity=${granularity.takeIf { it == "hour" } ?: "day"}"
        )
        // Blank or missing dates leave the parameter out entirely instead of sending an empty
        // value.
        dateFrom?.trim()?.takeIf { it.isNotBlank() }?.let { params += "date_from=$it" }
        dateTo?.trim()?.takeIf { it.isNotBlank() }?.let { params += "date_to=$it" }
        val root = requestJson(
            method = "GET",
            url = "$BASE_URL/qr-ads/campaigns/${campaignId.coerceAtLeast(1)}?${params.joinToString("&")}",
            userId = userId,
            body = null
        ) ?: JSONObject()
        return parseQrReport(root)
    }

    /**
     * This makes the JSONException visible to Java callers as a checked exception.
     */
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
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("title", title.trim())
            put("description", description?.trim().orEmpty())
            put("is_active", isActive)
            put("is_open", isOpen)
            // Delivery and pickup are always sent as true, whatever the storefront's other
            // settings.
            put("supports_delivery", true)
            put("supports_pickup", true)
            put("min_eta_minutes", minEtaMinutes.coerceAtLeast(1))
            // The max is raised to at least the already-clamped min. For example min 0 and max 0
            // send 1 and 1, and min 30 and max 20 send 30 and 30.
            put("max_eta_minutes", maxEtaMinutes.coerceAtLeast(minEtaMinutes.coerceAtLeast(1)))
            // Each optional courier-wait setting is left out of the body when null rather than
            // sent as null. Free minutes stay within one day (0..1440), and the paid rate stays
            // within 0..1000.
            if (courierWaitFreeMinutes != null) {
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
                                // JSONObject.NULL keeps "open_time" in the body as an explicit
                                // JSON null, because org.json's put with a plain null removes the
                                // key instead of writing it.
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
        // Unlike getStorefront, a failed save still parses an empty object, so the caller receives
        // a default-filled DTO instead of null.
        val response = requestJson(
            method = "PUT",
            url = "$BASE_URL/storefront",
            userId = userId,
            body = body
        ) ?: JSONObject()
        return parseStorefront(response)
    }

    fun fetchCategories(organizationId: Int, userId: Int): List<FoodSellerCategoryDto> {
        // Only the first 100 categories are fetched. A failed request gives an empty list.
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/categories?organization_id=${organizationId.coerceAtLeast(1)}&limit=100&offset=0",
            userId = userId,
            body = null
        )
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
        // Only the first 100 products are fetched. A failed request gives an empty list.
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
                val groupsArray = item.optJSONArray("groups") ?: JSONArray()
                add(
                    FoodSellerBundleSummaryDto(
                        id = item.optInt("id"),
                        title = item.optString("title"),
                        bundleType = item.optString("bundle_type"),
                        pricingMode = item.optString("pricing_mode"),
                        bundlePrice = if (item.isNull("bundle_price")) null else item.optInt("bundle_price"),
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
                                            // Products with a missing or blank name are left out
                                            // of the group's name list.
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
        val response = requestJson(
            method = "GET",
            url = "$BASE_URL/products-workspace/${productId.coerceAtLeast(1)}/advanced?organization_id=${organizationId.coerceAtLeast(1)}&storefront_id=${storefrontId.coerceAtLeast(1)}",
            userId = userId,
            body = null
        ) ?: JSONObject()
        return FoodSellerAdvancedProductDto(
            basePrice = response.optInt("base_price"),
            displayPrice = response.optInt("display_price"),
            isAdvanced = response.optBoolean("is_advanced"),
            configuration = parseAdvancedConfiguration(response)
        )
    }

}
