package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject

// This is one part of the FoodSellerApi object. It holds the seller-side calls that update and delete
// products and categories, and that read orders, courier requests, the home storefront banner and news.
// Members used here but declared in other parts:
//   private fun parseCategory(obj: JSONObject): FoodSellerCategoryDto
//   private fun parseProduct(obj: JSONObject): FoodSellerProductDto
//   fun parseOrder(obj: JSONObject): FoodSellerOrderDto
//   fun parseCourierRequestListItem(obj: JSONObject): FoodSellerCourierRequestListItemDto
//   private fun parseCourierDeliveryTrack(obj: JSONObject, fallbackRequestId: Int): FoodSellerCourierDeliveryTrackDto
//   private fun optNullableString(obj: JSONObject, key: String): String?
//   private fun parseNewsList(items: JSONArray?): List<FoodSellerNewsItemDto>
//   private fun parseNews(obj: JSONObject): FoodSellerNewsItemDto
//   fun requestJson(method: String, url: String, userId: Int, body: JSONObject?, ...): JSONObject?
object FoodSellerApi {
    private const val BASE_URL = "https://food-api.example/api"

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
        val body = JSONObject().apply {
            // Non-positive ids are clamped to 1 before sending. For example, an organizationId of
            // 0 or -5 is sent as 1. Path ids in the URLs are clamped the same way.
            put("organization_id", organizationId.coerceAtLeast(1))
            put("category_id", categoryId.coerceAtLeast(1))
            put("name", name.trim())
            // A missing description or image URL is sent as an empty string, never as null.
            // Ingredients on the next lines go the other way: a missing value becomes JSON null.
            put("description", description?.trim().orEmpty())
            put("image_url", imageUrl?.trim().orEmpty())
            put("price", price.coerceAtLeast(0))
            // org.json drops a key when put is given a Kotlin null, so JSONObject.NULL is written
            // instead. This keeps "old_price" in the body as an explicit null. The same pattern
            // repeats for the nutrition fields, the net target and the extra images.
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
            // A null or whitespace-only value becomes JSON null. Any other value is sent as a
            // string field holding the JSON text, not as a nested array.
            if (extraImagesJson.isNullOrBlank()) {
                put("extra_images", JSONObject.NULL)
            } else {
                put("extra_images", extraImagesJson)
            }
        }
        // A null response is parsed as an empty object, so this returns whatever parseProduct
        // builds from no fields instead of throwing here.
        val json = requestJson("PUT", "$BASE_URL/seller/food/products/${productId.coerceAtLeast(1)}", userId, body)
        return parseProduct(json ?: JSONObject())
    }

    fun deleteProduct(productId: Int, organizationId: Int, userId: Int) {
        // The response is discarded. DELETE sends no body, so the organization goes in the query
        // string.
        requestJson(
            "DELETE",
            "$BASE_URL/seller/food/products/${productId.coerceAtLeast(1)}?organization_id=${organizationId.coerceAtLeast(1)}",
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
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("name", name.trim())
            put("is_active", isActive)
            put("sort_order", sortOrder.coerceAtLeast(0))
        }
        val json = requestJson("PUT", "$BASE_URL/seller/food/categories/${categoryId.coerceAtLeast(1)}", userId, body)
        return parseCategory(json ?: JSONObject())
    }

    fun deleteCategory(categoryId: Int, organizationId: Int, userId: Int) {
        requestJson(
            "DELETE",
            "$BASE_URL/seller/food/categories/${categoryId.coerceAtLeast(1)}?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        )
    }

    fun fetchOrders(
        organizationId: Int,
        userId: Int,
        status: String = "all",
    ): List<FoodSellerOrderDto> {
        // The status is lowercased and a blank one becomes "all". It is inserted into the URL
        // without encoding.
        val safeStatus = status.trim().lowercase().ifBlank { "all" }
        // Only the first page is requested, with limit 200 and offset 0, so orders beyond 200 are
        // not returned.
        val json = requestJson(
            "GET",
            "$BASE_URL/seller/food/orders?organization_id=${organizationId.coerceAtLeast(1)}&status=$safeStatus&limit=200&offset=0",
            userId,
            null,
        ) ?: JSONObject()
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (i in 0 until items.length()) {
                // Array entries that are not objects are skipped rather than failing the whole
                // list.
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
        val safeStatus = status.trim().lowercase().ifBlank { "all" }
        // The limit is clamped to 1..200. For example, 500 becomes 200 and 0 becomes 1. A negative
        // offset becomes 0.
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            "GET",
            "$BASE_URL/seller/food/courier/requests?organization_id=${organizationId.coerceAtLeast(1)}&status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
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
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("scheduled_for", scheduledFor.trim())
            put("note", note.trim())
        }
        val json = requestJson(
            "POST",
            "$BASE_URL/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/update-schedule",
            userId,
            body,
        ) ?: JSONObject()
        // If the response lacks an id, the requested id is used. If the status is missing or
        // blank, it falls back to "new".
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
            "$BASE_URL/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/delivery-track?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        ) ?: JSONObject()
        return parseCourierDeliveryTrack(json, fallbackRequestId = requestId.coerceAtLeast(1))
    }

    fun fetchHomeStorefrontChoices(
        userId: Int,
    ): List<FoodSellerHomeStorefrontChoiceDto> {
        val json = requestJson(
            "GET",
            "$BASE_URL/seller/food/home/storefront-choices",
            userId,
            null,
        ) ?: JSONObject()

        val items = json.optJSONArray("items") ?: JSONArray()

        return buildList {
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue

                val organizationId = obj.optInt("organization_id", 0)
                val storefrontId = obj.optInt("storefront_id", 0)
                // Entries without a positive organization id and a positive storefront id are
                // dropped.
                if (organizationId <= 0 || storefrontId <= 0) continue

                // The fallback label with the id appended is used when the key is absent and also
                // when the value trims to blank.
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
            "$BASE_URL/seller/food/home/storefront-banner?organization_id=${organizationId.coerceAtLeast(1)}",
            userId,
            null,
        ) ?: JSONObject()
        // "storefront" may be absent. In that case the ids and title become null and both flags
        // become false. A missing "orders" object yields zero counts.
        val rawStorefront = json.optJSONObject("storefront")
        val ordersSummary = json.optJSONObject("orders") ?: JSONObject()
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
        // The clamped user id goes both into the query string and to requestJson. The seller calls
        // above pass userId unclamped.
        val safeUser = userId.coerceAtLeast(1)
        val safeOrg = organizationId.coerceAtLeast(1)
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            "GET",
            "$BASE_URL/mobile/food/seller/news?user_id=$safeUser&organization_id=$safeOrg&limit=$safeLimit&offset=$safeOffset",
            safeUser,
            null,
        ) ?: JSONObject()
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
        val safeUser = userId.coerceAtLeast(1)
        val safeOrg = organizationId.coerceAtLeast(1)
        val safeNewsId = newsId.coerceAtLeast(1)
        val json = requestJson(
            "GET",
            "$BASE_URL/mobile/food/seller/news/$safeNewsId?user_id=$safeUser&organization_id=$safeOrg",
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
        val safeUser = userId.coerceAtLeast(1)
        val safeOrg = organizationId.coerceAtLeast(1)
        val safeNewsId = newsId.coerceAtLeast(1)
        val body = JSONObject().apply {
            // The user and organization go in the POST body, not in the query string.
            put("user_id", safeUser)
            put("organization_id", safeOrg)
        }
        val json = requestJson(
            "POST",
            "$BASE_URL/mobile/food/seller/news/$safeNewsId/read",
            safeUser,
            body,
        )
        return parseNews(json ?: JSONObject())
    }

}
