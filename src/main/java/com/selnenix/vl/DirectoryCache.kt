/*
 * Persists a local copy of directory data as JSON strings in one private SharedPreferences file,
 * with categories, listing pages and listing details each under its own key. Each writer reads the
 * whole stored JSON, changes it in memory and writes the whole string back with apply(). Readers
 * parse with opt* defaults, drop records that lack a positive id or a non-blank name or title, and
 * return an empty list or null when nothing usable is stored. Listing pages are kept per category,
 * subcategory and user, and reads fall back to broader keys when the exact one has no rows.
 */
package com.selnenix.vl

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object DirectoryCache {
    private const val PREFS_NAME = "directory_cache"
    private const val KEY_CATEGORIES = "categories"
    /**
     * Holds one JSON object whose keys come from listingCacheKey and whose values are arrays of
     * short listings.
     */
    private const val KEY_LISTINGS_BY_CATEGORY = "listings_by_category"
    /**
     * Holds one JSON object mapping each listing id, as a decimal string, to one detail object.
     */
    private const val KEY_LISTING_DETAILS = "listing_details"

    /**
     * Returns an empty list when nothing is stored, the text is blank or it is not a JSON array;
     * entries that are not objects are skipped.
     */
    fun readCategories(context: Context): List<DirectoryCategoryDto> {
        val raw = prefs(context).getString(KEY_CATEGORIES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<DirectoryCategoryDto>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out += DirectoryCategoryDto(
                id = obj.optInt("id", 0),
                name = obj.optString("name", ""),
                slug = obj.optString("slug", ""),
                iconUrl = obj.optNullableString("icon_url"),
                sortOrder = obj.optInt("sort_order", 0),
                isOfficial = obj.optBoolean("is_official", false),
                canEdit = obj.optBoolean("can_edit", false)
            )
        }
        // Rows parsed with the fallback id 0 or an empty name are dropped here rather than
        // returned as placeholders.
        return out.filter { item -> item.id > 0 && item.name.isNotBlank() }
    }

    /**
     * Replaces the whole stored category array; it does not merge with what was there before.
     */
    fun saveCategories(context: Context, categories: List<DirectoryCategoryDto>) {
        val arr = JSONArray()
        categories.forEach { c ->
            arr.put(
                JSONObject().apply {
                    put("id", c.id)
                    put("name", c.name)
                    put("slug", c.slug)
                    // A null value makes org.json remove the key instead of storing JSON null, so
                    // a null icon is simply absent from the stored object.
                    put("icon_url", c.iconUrl)
                    put("sort_order", c.sortOrder)
                    put("is_official", c.isOfficial)
                    put("can_edit", c.canEdit)
                }
            )
        }
        prefs(context).edit().putString(KEY_CATEGORIES, arr.toString()).apply()
    }

    /**
     * Tries three keys in turn and returns the first non-empty list. For category 5, no
     * subcategory and user 7, it tries "5_0_7", then "5_0_0", then any key starting with "5_0_".
     * Keys are never compared across categories, because the prefix includes the trailing
     * underscore.
     */
    fun readListings(
        context: Context,
        categoryId: Int,
        subcategoryId: Int? = null,
        userId: Int? = null
    ): List<DirectoryListingShortDto> {
        // Category ids of zero or below are never written by upsertListingsPage, so they can never
        // match.
        if (categoryId <= 0) return emptyList()
        val root = readJsonObject(context, KEY_LISTINGS_BY_CATEGORY) ?: return emptyList()
        val key = listingCacheKey(categoryId, subcategoryId, userId)
        val primary = parseListingsArray(root.optJSONArray(key))
        if (primary.isNotEmpty()) return primary
        // The user-less key also holds the newest page written for any user, because
        // upsertListingsPage writes to both keys.
        val fallback = parseListingsArray(root.optJSONArray(listingCacheKey(categoryId, subcategoryId, null)))
        if (fallback.isNotEmpty()) return fallback
        // Last resort: any non-empty page cached for the same category and subcategory, whatever the user
        val sub = subcategoryId?.takeIf { it > 0 } ?: 0
        val prefix = "${categoryId}_${sub}_"
        val keys = root.keys()
        while (keys.hasNext()) {
            val cacheKey = keys.next()
            // The prefix uses the same subcategory normalisation as listingCacheKey, so a null or
            // non-positive subcategory matches keys written with 0.
            if (!cacheKey.startsWith(prefix)) continue
            val items = parseListingsArray(root.optJSONArray(cacheKey))
            if (items.isNotEmpty()) return items
        }
        return emptyList()
    }

    private fun parseListingsArray(arr: JSONArray?): List<DirectoryListingShortDto> {
        if (arr == null) return emptyList()
        val out = mutableListOf<DirectoryListingShortDto>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            out += parseShort(obj)
        }
        // Filtering here means that items saved with a zero id, zero category or blank title
        // disappear on the next read, even though upsertListingsPage stores them.
        return out.filter { it.id > 0 && it.categoryId > 0 && it.title.isNotBlank() }
    }

    /**
     * Writes one page of listings. An offset of zero or below starts a new list; a larger offset
     * appends to what readListings currently returns for the same arguments.
     */
    fun upsertListingsPage(
        context: Context,
        categoryId: Int,
        subcategoryId: Int?,
        userId: Int?,
        offset: Int,
        items: List<DirectoryListingShortDto>
    ) {
        if (categoryId <= 0) return
        val root = readJsonObject(context, KEY_LISTINGS_BY_CATEGORY) ?: JSONObject()
        val key = listingCacheKey(categoryId, subcategoryId, userId)
        val fallbackKey = listingCacheKey(categoryId, subcategoryId, null)
        // Starting from an empty list on the first page drops rows that the server no longer
        // returns.
        val current = if (offset <= 0) {
            mutableListOf()
        } else {
            // Because readListings can fall back to another key, the base for a later page may
            // come from the user-less key or from another user's page.
            readListings(context, categoryId, subcategoryId, userId).toMutableList()
        }
        // LinkedHashMap keyed by id keeps first-seen order, while a later value for the same id
        // replaces the earlier one in place. With current ids [1,2,3] and new ids [3,4], the
        // result is [1,2,3,4], with entry 3 taken from the new page.
        val merged = LinkedHashMap<Int, DirectoryListingShortDto>()
        current.forEach { merged[it.id] = it }
        items.forEach { merged[it.id] = it }
        val mergedList = merged.values.toList()

        val arr = JSONArray()
        mergedList.forEach { arr.put(shortToJson(it)) }
        root.put(key, arr)
        // With a positive user id the two keys differ, and the same array is also stored under the
        // user-less key. With no user they are equal, and only one write is needed.
        if (key != fallbackKey) root.put(fallbackKey, arr)
        // The whole listings map, covering every category, is serialised again on each page write.
        prefs(context).edit().putString(KEY_LISTINGS_BY_CATEGORY, root.toString()).apply()
    }

    /**
     * Returns null for a non-positive id, a missing or corrupt store, a missing entry, or a stored
     * entry that fails the same id, category and title checks used for short listings.
     */
    fun readListingDetail(context: Context, listingId: Int): DirectoryListingDetailDto? {
        if (listingId <= 0) return null
        val root = readJsonObject(context, KEY_LISTING_DETAILS) ?: return null
        val obj = root.optJSONObject(listingId.toString()) ?: return null
        val detail = parseDetail(obj)
        if (detail.id <= 0 || detail.categoryId <= 0 || detail.title.isBlank()) return null
        return detail
    }

    /**
     * Overwrites any earlier entry for the same id; entries for other ids are kept.
     */
    fun saveListingDetail(context: Context, detail: DirectoryListingDetailDto) {
        if (detail.id <= 0) return
        // When the stored text is missing or unparsable, a new empty object is used, so the next
        // save replaces the corrupt content.
        val root = readJsonObject(context, KEY_LISTING_DETAILS) ?: JSONObject()
        root.put(detail.id.toString(), detailToJson(detail))
        prefs(context).edit().putString(KEY_LISTING_DETAILS, root.toString()).apply()
    }

    /**
     * Does nothing when no detail store exists; removing an id that is not present still rewrites
     * the same content.
     */
    fun removeListingDetail(context: Context, listingId: Int) {
        if (listingId <= 0) return
        val root = readJsonObject(context, KEY_LISTING_DETAILS) ?: return
        root.remove(listingId.toString())
        prefs(context).edit().putString(KEY_LISTING_DETAILS, root.toString()).apply()
    }

    /**
     * A missing or non-positive subcategory becomes null, and a missing or blank status becomes
     * "active", so rows written by shortToJson with null fields read back the same.
     */
    private fun parseShort(obj: JSONObject): DirectoryListingShortDto {
        return DirectoryListingShortDto(
            id = obj.optInt("id", 0),
            categoryId = obj.optInt("category_id", 0),
            subcategoryId = obj.optInt("subcategory_id", 0).takeIf { it > 0 },
            title = obj.optString("title", ""),
            logoUrl = obj.optNullableString("logo_url"),
            photoUrl = obj.optNullableString("photo_url"),
            description = obj.optNullableString("description"),
            phone = obj.optNullableString("phone"),
            whatsapp = obj.optNullableString("whatsapp"),
            telegram = obj.optNullableString("telegram"),
            address = obj.optNullableString("address"),
            isPromoted = obj.optBoolean("is_promoted", false),
            status = obj.optString("status", "active").ifBlank { "active" },
            isOwned = obj.optBoolean("is_owned", false),
            workingHours = obj.optNullableString("working_hours"),
            website = obj.optNullableString("website")
        )
    }

    /**
     * Nullable numeric fields below are read only when the key is present and not JSON null,
     * because optInt alone would turn a missing value into 0. This keeps null, as omitted by
     * detailToJson, different from a stored 0.
     */
    private fun parseDetail(obj: JSONObject): DirectoryListingDetailDto {
        // Photo entries are trimmed, blanks are dropped and duplicates are removed, keeping first
        // occurrences; a missing array gives an empty list.
        val photosArr = obj.optJSONArray("photos") ?: JSONArray()
        val photos = buildList {
            for (i in 0 until photosArr.length()) {
                val p = photosArr.optString(i, "").trim()
                if (p.isNotBlank()) add(p)
            }
        }.distinct()
        // A missing analytics object gives null analytics rather than an object full of zeros.
        val analyticsObj = obj.optJSONObject("owner_analytics")
        val analytics = analyticsObj?.let {
            DirectoryListingOwnerAnalyticsDto(
                viewsToday = it.optInt("views_today", 0),
                viewsWeek = it.optInt("views_week", 0),
                viewsTotal = it.optInt("views_total", 0),
                uniqueViewsToday = it.optInt("unique_views_today", 0),
                uniqueViewsWeek = it.optInt("unique_views_week", 0),
                uniqueViewsTotal = it.optInt("unique_views_total", 0),
                callClicksToday = it.optInt("call_clicks_today", 0),
                callClicksWeek = it.optInt("call_clicks_week", 0),
                callClicksTotal = it.optInt("call_clicks_total", 0)
            )
        }

        return DirectoryListingDetailDto(
            id = obj.optInt("id", 0),
            categoryId = obj.optInt("category_id", 0),
            subcategoryId = obj.optInt("subcategory_id", 0).takeIf { it > 0 },
            categoryName = obj.optNullableString("category_name"),
            subcategoryName = obj.optNullableString("subcategory_name"),
            status = obj.optString("status", "active").ifBlank { "active" },
            placementType = obj.optString("placement_type", "individual").ifBlank { "individual" },
            organizationId = obj.optInt("organization_id", 0).takeIf { it > 0 },
            title = obj.optString("title", ""),
            logoUrl = obj.optNullableString("logo_url"),
            photoUrl = obj.optNullableString("photo_url"),
            photoUrls = photos,
            description = obj.optNullableString("description"),
            phone = obj.optNullableString("phone"),
            whatsapp = obj.optNullableString("whatsapp"),
            telegram = obj.optNullableString("telegram"),
            address = obj.optNullableString("address"),
            advertiserType = obj.optNullableString("advertiser_type"),
            advertiserName = obj.optNullableString("advertiser_name"),
            advertiserInn = obj.optNullableString("advertiser_inn"),
            isPromoted = obj.optBoolean("is_promoted", false),
            isOwned = obj.optBoolean("is_owned", false),
            ownerTariffName = obj.optNullableString("owner_tariff_name"),
            tariffSnapshotName = obj.optNullableString("tariff_snapshot_name"),
            tariffSnapshotDurationDays = if (obj.has("duration_days_snapshot") && !obj.isNull("duration_days_snapshot")) obj.optInt("duration_days_snapshot", 0) else null,
            ownerPeriodStartsAt = obj.optNullableString("owner_period_starts_at"),
            ownerPeriodEndsAt = obj.optNullableString("owner_period_ends_at"),
            ownerDaysLeft = if (obj.has("owner_days_left") && !obj.isNull("owner_days_left")) obj.optInt("owner_days_left", 0) else null,
            ownerAnalytics = analytics,
            moderationComment = obj.optNullableString("moderation_comment"),
            moderationChargeSource = obj.optNullableString("moderation_charge_source"),
            moderationChargeBalance = if (obj.has("moderation_charge_balance") && !obj.isNull("moderation_charge_balance")) obj.optInt("moderation_charge_balance", 0) else null,
            moderationChargeAmount = if (obj.has("moderation_charge_amount") && !obj.isNull("moderation_charge_amount")) obj.optInt("moderation_charge_amount", 0) else null,
            moderationChargeEnoughTokens = if (obj.has("moderation_charge_enough_tokens") && !obj.isNull("moderation_charge_enough_tokens")) obj.optBoolean("moderation_charge_enough_tokens", false) else null,
            workingHours = obj.optNullableString("working_hours"),
            website = obj.optNullableString("website"),
            isOfficial = obj.optBoolean("is_official", false),
            canEdit = obj.optBoolean("can_edit", false)
        )
    }

    /**
     * Writes the same keys that parseShort reads; null optional fields are left out of the object,
     * and parseShort maps them back to null.
     */
    private fun shortToJson(item: DirectoryListingShortDto): JSONObject {
        return JSONObject().apply {
            put("id", item.id)
            put("category_id", item.categoryId)
            // A null subcategory is omitted, and parseShort then reads it as 0 and maps it back to
            // null.
            put("subcategory_id", item.subcategoryId)
            put("title", item.title)
            put("logo_url", item.logoUrl)
            put("photo_url", item.photoUrl)
            put("description", item.description)
            put("phone", item.phone)
            put("whatsapp", item.whatsapp)
            put("telegram", item.telegram)
            put("address", item.address)
            put("is_promoted", item.isPromoted)
            put("status", item.status)
            put("is_owned", item.isOwned)
            put("working_hours", item.workingHours)
            put("website", item.website)
        }
    }

    /**
     * Mirrors parseDetail key by key, so any field added to one must also be added to the other,
     * or it will be lost on a round trip.
     */
    private fun detailToJson(item: DirectoryListingDetailDto): JSONObject {
        val photos = JSONArray()
        item.photoUrls.forEach { photos.put(it) }
        val analytics = item.ownerAnalytics?.let {
            JSONObject().apply {
                put("views_today", it.viewsToday)
                put("views_week", it.viewsWeek)
                put("views_total", it.viewsTotal)
                put("unique_views_today", it.uniqueViewsToday)
                put("unique_views_week", it.uniqueViewsWeek)
                put("unique_views_total", it.uniqueViewsTotal)
                put("call_clicks_today", it.callClicksToday)
                put("call_clicks_week", it.callClicksWeek)
                put("call_clicks_total", it.callClicksTotal)
            }
        }
        return JSONObject().apply {
            put("id", item.id)
            put("category_id", item.categoryId)
            put("subcategory_id", item.subcategoryId)
            put("category_name", item.categoryName)
            put("subcategory_name", item.subcategoryName)
            put("status", item.status)
            put("placement_type", item.placementType)
            put("organization_id", item.organizationId)
            put("title", item.title)
            put("logo_url", item.logoUrl)
            put("photo_url", item.photoUrl)
            put("photos", photos)
            put("description", item.description)
            put("phone", item.phone)
            put("whatsapp", item.whatsapp)
            put("telegram", item.telegram)
            put("address", item.address)
            put("advertiser_type", item.advertiserType)
            put("advertiser_name", item.advertiserName)
            put("advertiser_inn", item.advertiserInn)
            put("is_promoted", item.isPromoted)
            put("is_owned", item.isOwned)
            put("owner_tariff_name", item.ownerTariffName)
            put("tariff_snapshot_name", item.tariffSnapshotName)
            // Null Int and Boolean fields are omitted, and the has and isNull checks in
            // parseDetail turn them back into null.
            put("duration_days_snapshot", item.tariffSnapshotDurationDays)
            put("owner_period_starts_at", item.ownerPeriodStartsAt)
            put("owner_period_ends_at", item.ownerPeriodEndsAt)
            put("owner_days_left", item.ownerDaysLeft)
            put("moderation_comment", item.moderationComment)
            put("moderation_charge_source", item.moderationChargeSource)
            put("moderation_charge_balance", item.moderationChargeBalance)
            put("moderation_charge_amount", item.moderationChargeAmount)
            put("moderation_charge_enough_tokens", item.moderationChargeEnoughTokens)
            put("working_hours", item.workingHours)
            put("website", item.website)
            put("is_official", item.isOfficial)
            put("can_edit", item.canEdit)
            // Null analytics removes the key, which parseDetail reads back as null.
            put("owner_analytics", analytics)
        }
    }

    /**
     * Returns null when the key is missing, the text is blank, or the text is not a JSON object,
     * so callers cannot tell a corrupt store from an empty one.
     */
    private fun readJsonObject(context: Context, key: String): JSONObject? {
        val raw = prefs(context).getString(key, null).orEmpty()
        if (raw.isBlank()) return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Every call looks the preferences up by name in private mode; all three data keys share this
     * one file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Key format: "<category>_<subcategory or 0>_<user or 0>"
    private fun listingCacheKey(categoryId: Int, subcategoryId: Int?, userId: Int?): String {
        // Null and non-positive ids both become 0, so (5, null, 7) gives "5_0_7" and (5, -3, 0)
        // gives "5_0_0".
        val sub = subcategoryId?.takeIf { it > 0 } ?: 0
        val owner = userId?.takeIf { it > 0 } ?: 0
        return "${categoryId}_${sub}_${owner}"
    }
}
