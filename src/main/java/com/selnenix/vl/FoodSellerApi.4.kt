package com.selnenix.vl

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 4 of 10 of the FoodSellerApi object. This part builds the free courier
// call context and the free courier quote from the seller API responses, and parses courier load items.
// Members used here and declared in other parts:
//   private fun optNullableString(obj: JSONObject, key: String): String?
//   private fun requestJson(method: String, url: String, userId: Int, body: JSONObject?, contentType: String? = null, accept: String? = null): JSONObject?
object FoodSellerApi {
    private const val BASE_URL = "https://backend.example/api"

    fun fetchFreeCourierCallContext(organizationId: Int, userId: Int): FoodSellerFreeCourierContextDto {
        // A null response becomes an empty object, so every field below falls back to its default
        // instead of throwing.
        val raw = requestJson(
            method = "GET",
            url = "$BASE_URL/seller/food/courier/free-call-context?organization_id=${organizationId.coerceAtLeast(1)}",
            userId = userId,
            body = null
        ) ?: JSONObject()

        val organizationRaw = raw.optJSONObject("organization") ?: JSONObject()
        val storefrontRaw = raw.optJSONObject("storefront") ?: JSONObject()
        val pickupRaw = raw.optJSONObject("pickup_point") ?: JSONObject()
        // Left nullable so that a missing courier_load gives enabled=false and every vehicle type
        // "high" with 15 segments.
        val loadRaw = raw.optJSONObject("courier_load")

        // Unknown or missing levels fall back to "high"; segments are clamped to 0..15.
        fun parseCourierLoadItem(obj: JSONObject?, key: String): FoodSellerCourierLoadItemDto {
            val item = obj?.optJSONObject(key)
            // The level is trimmed and lowercased before matching, so " Medium " is accepted as
            // "medium".
            val level = item?.optString("level", "high")
                ?.trim()
                ?.lowercase()
                ?.takeIf { it == "high" || it == "medium" || it == "low" }
                ?: "high"
            // Out-of-range counts are clamped: 20 becomes 15 and -3 becomes 0.
            val segments = item?.optInt("segments", 15)?.coerceIn(0, 15) ?: 15
            return FoodSellerCourierLoadItemDto(segments, level)
        }

        val courierLoad = FoodSellerCourierLoadDto(
            loadRaw?.optBoolean("enabled", false) == true,
            parseCourierLoadItem(loadRaw, "foot"),
            parseCourierLoadItem(loadRaw, "bicycle"),
            parseCourierLoadItem(loadRaw, "car")
        )

        val zonesRaw = raw.optJSONArray("delivery_zones") ?: JSONArray()
        val zones = buildList {
            for (index in 0 until zonesRaw.length()) {
                // Entries that are not objects, or whose id is not positive, are skipped; the rest
                // keep their server order.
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

        val workingHoursRaw = buildList {
            val rawArray = pickupRaw.optJSONArray("working_hours")
            if (rawArray != null) {
                for (index in 0 until rawArray.length()) {
                    val item = rawArray.optJSONObject(index) ?: continue
                    val day = item.optInt("day_of_week", 0)
                    // Only days 1..7 are kept; repeated days are not merged.
                    if (day !in 1..7) continue
                    add(
                        FoodSellerPickupWorkingHoursDto(
                            day_of_week = day,
                            is_closed = item.optBoolean("is_closed", false),
                            open_time = optNullableString(item, "open_time"),
                            close_time = optNullableString(item, "close_time")
                        )
                    )
                }
            }
        }

        // Uses the server's id, but never one below the requested id (itself raised to at least
        // 1). Request 0 with no server id gives 1; request 3 with server id 5 gives 5; request 7
        // with server id 2 gives 7.
        val contextOrganizationId = organizationRaw.optInt("id", organizationId.coerceAtLeast(1))
            .coerceAtLeast(organizationId.coerceAtLeast(1))
        val organizationName = organizationRaw.optString("name", "РћСЂРіР°РЅРёР·Р°С†РёСЏ #$contextOrganizationId")
            .trim()
            .ifBlank { "РћСЂРіР°РЅРёР·Р°С†РёСЏ #$contextOrganizationId" }
        val organizationTokens = organizationRaw.optInt("tokens", 0).coerceAtLeast(0)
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
                // optInt returns the Int.MIN_VALUE fallback when the value is not numeric. So a
                // non-numeric or negative price becomes null, and 0 is kept as a real price.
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

    /**
     * URLEncoder.encode(String, String) declares this checked exception. UTF-8 is a guaranteed
     * charset, so it is not expected to occur.
     */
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
        val params = mutableListOf(
            "organization_id=${organizationId.coerceAtLeast(1)}"
        )
        // A blank or whitespace-only time is left out of the query rather than sent empty. The
        // value is URL-encoded so that reserved characters cannot split the query.
        scheduledFor?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { value ->
            params += "scheduled_for=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
        }
        // Double toString gives only digits, '.', '-' and 'E', so no encoding is needed. For
        // example, 43.1 gives "delivery_lat=43.1".
        deliveryLat?.takeIf { it.isFinite() }?.let { params += "delivery_lat=$it" }
        deliveryLng?.takeIf { it.isFinite() }?.let { params += "delivery_lng=$it" }
        requiredCourierType?.trim().orEmpty().takeIf { it.isNotBlank() }?.let { value ->
            params += "required_courier_type=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
        }
        // Always sent, as "true" or "false".
        params += "delivery_to_door=$deliveryToDoor"
        val raw = requestJson(
            method = "GET",
            url = "$BASE_URL/seller/food/courier/free-call-quote?${params.joinToString("&")}",
            userId = userId,
            body = null
        ) ?: JSONObject()

        val itemsRaw = raw.optJSONArray("items") ?: JSONArray()
        val items = buildList {
            for (index in 0 until itemsRaw.length()) {
                val item = itemsRaw.optJSONObject(index) ?: continue
                val id = item.optInt("id", 0)
                if (id <= 0) continue
                add(
                    CourierDeliveryZoneDto(
                        id = id,
                        point_id = item.optInt("point_id", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
                        title = optNullableString(item, "title"),
                        description = optNullableString(item, "description"),
                        tariff_mode = optNullableString(item, "tariff_mode"),
                        is_universal = item.optBoolean("is_universal", false),
                        is_active = item.optBoolean("is_active", true),
                        sort_order = item.optInt("sort_order", 0),
                        image_url = optNullableString(item, "image_url"),
                        boundary_geojson = item.optJSONObject("boundary_geojson")?.toString(),
                        preview_price_tokens = item.optInt("preview_price_tokens", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.coerceAtLeast(0),
                        preview_distance_km = item.optDouble("preview_distance_km").takeIf { !it.isNaN() },
                        preview_error = optNullableString(item, "preview_error"),
                        address_fit = optNullableString(item, "address_fit")
                    )
                )
            }
        }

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

}
