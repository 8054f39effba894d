package com.selnenix.vl

import java.io.IOException
import kotlin.collections.buildList
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part 2 of 10 of the FoodSellerApi class. It covers seller notifications,
// seller settings, finance rules and previews, and product creation and image upload.
// Members used here but declared in other parts:
//   private fun parseProduct(obj: JSONObject): FoodSellerProductDto
//   private fun parseFinanceRule(obj: JSONObject): FoodSellerFinanceRuleDto
//   private fun parseFinancePreview(obj: JSONObject): FoodSellerFinancePreviewDto
//   private fun requestJson(method: String, url: String, userId: Int, body: JSONObject?, ...): JSONObject?
//   private fun uploadMultipart(url: String, userId: Int, fileFieldName: String, fileName: String, mimeType: String, bytes: ByteArray): JSONObject
//   updateProduct (by name only)
object FoodSellerApi {
    fun fetchNotifications(organizationId: Int, userId: Int, unreadOnly: Boolean = false, limit: Int = 50, offset: Int = 0): FoodSellerNotificationsPageDto {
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
                    // Array entries that are not objects are skipped rather than failing the whole
                    // page.
                    val item = items.optJSONObject(i) ?: continue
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
        // A null response yields 0 unread.
        val root = requestJson("GET", "https://seller.example/api/seller/food/notifications/unread-count?organization_id=${organizationId.coerceAtLeast(1)}", userId, null) ?: JSONObject()
        return root.optInt("unread_count")
    }

    @Throws(JSONException::class)
    fun markNotificationRead(notificationId: Int, organizationId: Int, userId: Int, isRead: Boolean) {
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
        requestJson("POST", "https://seller.example/api/seller/food/notifications/mark-all-read", userId, JSONObject().apply { put("organization_id", organizationId) })
    }

    fun fetchSellerSettings(organizationId: Int, userId: Int): FoodSellerSettingsDto {
        val root = requestJson("GET", "https://seller.example/api/seller/food/settings?organization_id=${organizationId.coerceAtLeast(1)}", userId, null) ?: JSONObject()
        return parseSellerSettings(root)
    }

    @Throws(JSONException::class)
    fun updateSellerSettings(organizationId: Int, userId: Int, values: Map<String, Any?>) {
        val payload = JSONObject().apply {
            put("organization_id", organizationId)
            // Null values are written as JSONObject.NULL because org.json's put with a null value
            // removes the key, and the entry would then be dropped instead of cleared. Keys are
            // applied after organization_id, so an "organization_id" entry in values replaces it.
            values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
        }
        requestJson("PATCH", "https://seller.example/api/seller/food/settings", userId, payload)
    }

    private fun parseAdvancedConfiguration(root: JSONObject): FoodAdvancedConfigurationDto {
        val variantsRaw = root.optJSONArray("variants") ?: JSONArray()
        val groupsRaw = root.optJSONArray("modifier_groups") ?: JSONArray()
        return FoodAdvancedConfigurationDto(
            variants = buildList {
                for (i in 0 until variantsRaw.length()) {
                    val item = variantsRaw.optJSONObject(i) ?: continue
                    // Entries without is_active count as active. Other missing numbers read as 0
                    // and missing flags as false.
                    add(FoodProductVariantDto(id=item.optInt("id"), name=item.optString("name"), priceDeltaCents=item.optInt("price_delta"), isDefault=item.optBoolean("is_default"), isActive=item.optBoolean("is_active", true), sortOrder=item.optInt("sort_order")))
                }
            },
            modifierGroups = buildList {
                for (i in 0 until groupsRaw.length()) {
                    val group = groupsRaw.optJSONObject(i) ?: continue
                    val optionsRaw = group.optJSONArray("options") ?: JSONArray()
                    add(FoodModifierGroupDto(
                        id=group.optInt("id"), name=group.optString("name"), selectionType=group.optString("selection_type", "multiple"), isRequired=group.optBoolean("is_required"),
                        minSelected=group.optInt("min_selected"), maxSelected=if (group.isNull("max_selected")) null else group.optInt("max_selected"),
                        isActive=group.optBoolean("is_active", true), sortOrder=group.optInt("sort_order"),
                        options=buildList {
                            for (j in 0 until optionsRaw.length()) {
                                val option = optionsRaw.optJSONObject(j) ?: continue
                                add(FoodModifierOptionDto(id=option.optInt("id"), name=option.optString("name"), priceDeltaCents=option.optInt("price_delta"), isDefault=option.optBoolean("is_default"), isActive=option.optBoolean("is_active", true), sortOrder=option.optInt("sort_order")))
                            }
                        },
                    ))
                }
            },
            pricingSemantics = root.optString("pricing_semantics", "base_plus_deltas"),
        )
    }

    private fun parseSellerSettings(root: JSONObject): FoodSellerSettingsDto {
        val profile = root.optJSONObject("profile") ?: JSONObject()
        val organization = root.optJSONObject("organization") ?: JSONObject()
        val preferences = root.optJSONObject("preferences") ?: JSONObject()
        val storefronts = organization.optJSONArray("storefronts") ?: JSONArray()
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
                    // The label falls back to title, then name, then the literal default.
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
        // Unlike the other fetches, a null response returns null here and is not parsed as an
        // empty object.
        val root = requestJson("GET", "https://seller.example/api/seller/food/finance/active-rule?organization_id=${organizationId.coerceAtLeast(1)}", userId, null) ?: return null
        return parseFinanceRule(root)
    }

    @Throws(JSONException::class)
    fun previewProductFinance(organizationId: Int, userId: Int, storefrontId: Int?=null, mode: String, clientPrice: Int?=null, sellerNetTargetAmount: Int?=null): FoodSellerFinancePreviewDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            storefrontId?.takeIf { it > 0 }?.let { put("storefront_id", it) }
            // A blank or whitespace-only mode is sent as "client_price".
            put("mode", mode.trim().ifBlank { "client_price" })
            // Amounts below zero are sent as 0. Null amounts and a non-positive storefront id are
            // left out of the body entirely, not sent as JSON null.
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
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("category_id", categoryId.coerceAtLeast(1))
            put("name", name.trim())
            // Description and image URL are always sent as strings, with an empty string when
            // absent. Ingredients, by contrast, go out as JSON null.
            put("description", description?.trim() ?: "")
            put("image_url", imageUrl?.trim() ?: "")
            put("price", price.coerceAtLeast(0))
            // Every optional field is sent with an explicit JSON null, so the body always carries
            // the full key set.
            if (oldPrice != null) put("old_price", oldPrice.coerceAtLeast(0)) else put("old_price", JSONObject.NULL)
            put("sort_order", sortOrder.coerceAtLeast(0))
            put("is_active", isActive)
            put("ingredients", ingredients?.trim() ?: JSONObject.NULL)
            // org.json's put for a double throws JSONException on NaN or infinity, which is one
            // source of the declared exception.
            if (calories != null) put("calories", calories) else put("calories", JSONObject.NULL)
            if (proteins != null) put("proteins", proteins) else put("proteins", JSONObject.NULL)
            if (fats != null) put("fats", fats) else put("fats", JSONObject.NULL)
            if (carbs != null) put("carbs", carbs) else put("carbs", JSONObject.NULL)
            put("seller_price_mode", sellerPriceMode.trim().ifBlank { "client_price" })
            if (sellerNetTargetAmount != null) put("seller_net_target_amount", sellerNetTargetAmount.coerceAtLeast(0)) else put("seller_net_target_amount", JSONObject.NULL)
            // The extra images value is sent as a JSON string, not parsed into a nested array. A
            // blank string is sent as null.
            if (!extraImagesJson.isNullOrBlank()) put("extra_images", extraImagesJson) else put("extra_images", JSONObject.NULL)
        }
        val root = requestJson("POST", "https://seller.example/api/seller/food/products", userId, body) ?: JSONObject()
        return parseProduct(root)
    }

    @Throws(IOException::class, JSONException::class)
    fun uploadProductImage(organizationId: Int, userId: Int, fileName: String, mimeType: String, bytes: ByteArray): String {
        val root = uploadMultipart("https://seller.example/api/seller/food/products/upload-image?organization_id=${organizationId.coerceAtLeast(1)}", userId, "image", fileName, mimeType, bytes)
        // A missing or blank url raises IllegalStateException. That exception is not among the
        // declared IOException and JSONException, so a caller catching only those will not catch
        // it.
        return root.optString("url", "").trim().ifBlank { throw IllegalStateException("Upload returned empty url") }
    }

}
