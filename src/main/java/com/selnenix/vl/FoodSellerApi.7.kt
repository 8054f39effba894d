package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns server JSON into seller DTOs. Parsing never throws on a missing or wrongly typed field;
 * each field falls back to a default, a clamp or null.
 */
object FoodSellerApi {

    /**
     * The courier-wait fields use Int.MIN_VALUE as an "absent" marker, so a missing key becomes
     * null rather than 0. A value that is present is clamped instead, e.g. 2000 free minutes
     * becomes 1440 and -5 tokens per minute becomes 0.
     */
    private fun parseStorefront(obj: JSONObject): FoodSellerStorefrontDto {
        // A missing or non-array working_hours gives an empty schedule instead of failing the
        // whole storefront.
        val wh = obj.optJSONArray("working_hours") ?: JSONArray()
        // maxEtaMinutes is never below the clamped minimum. With min 30 and max 10 both end up as
        // 30; with min absent, 20 is used.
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
                for (i in 0 until wh.length()) {
                    // Array entries that are not objects are skipped, so the list can be shorter
                    // than the JSON array.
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
     * Counters are clamped to zero or more. A timezone that is absent or blank falls back to
     * Europe/Moscow, so serviceCityTimezone is never empty.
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
     * The campaign is parsed first because the report timezone falls back to the campaign timezone
     * when range.timezone is missing or blank.
     */
    private fun parseQrReport(root: JSONObject): FoodSellerQrReportDto {
        // Each missing section is replaced by an empty object, so its fields take their defaults
        // instead of throwing.
        val campaign = parseQrCampaign(root.optJSONObject("campaign") ?: JSONObject())
        val range = root.optJSONObject("range") ?: JSONObject()
        val summary = root.optJSONObject("summary") ?: JSONObject()
        val analysis = root.optJSONObject("analysis") ?: JSONObject()
        // weakLinksCount counts only the entries of weak_links; their contents are not read.
        return FoodSellerQrReportDto(
            campaign = campaign,
            serverNow = optNullableString(root, "server_now"),
            timezone = range.optString("timezone", campaign.serviceCityTimezone).ifBlank { campaign.serviceCityTimezone },
            dateFrom = range.optString("date_from", ""),
            dateTo = range.optString("date_to", ""),
            totalVisits = summary.optInt("total", 0).coerceAtLeast(0),
            todayVisits = summary.optInt("today", 0).coerceAtLeast(0),
            last7dVisits = summary.optInt("last_7d", 0).coerceAtLeast(0),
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
     * A null array gives an empty list, and non-object entries are skipped.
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
     * A missing device_type is reported as "other".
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
     * Absent optional numbers become null rather than 0. A subcategory id of zero or less means
     * none, and a missing or negative old_price or seller_net_target_amount means none.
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
     * A null rule gives null. The id is kept only when it is present and positive.
     */
    private fun parseFinanceRule(obj: JSONObject?): FoodSellerFinanceRuleDto? {
        if (obj == null) return null
        // Amounts are clamped to zero or more. Blank mode strings fall back to their defaults, so
        // they are never empty. The *Bps fields are basis points, e.g. 250 means 2.5%.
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

}
