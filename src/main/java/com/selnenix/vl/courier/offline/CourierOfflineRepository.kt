/*
 * Keeps a per-user offline copy of a courier's profile, active job list and job details in
 * AccountOfflineStore, and refreshes it from CourierMobileApi. The fetch methods first require a
 * live connection, then write whitelisted JSON into the store from callbacks the API calls with
 * the raw response. A 401 or 403 wipes the profile, the job list and the details before the error
 * is rethrown. The cached readers parse the same keys back: "jobs" for the summary array,
 * "job:<id>" for details and "courier-profile", plus presence-only flags for uncertain state.
 */
package com.selnenix.vl.courier.offline

import android.content.Context
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierRequestDetailDto
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.connectivity.ConnectionMonitor
import com.selnenix.vl.connectivity.ConnectionState
import com.selnenix.vl.offline.AccountOfflineStore
import java.io.IOException
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * userId scopes the store and is also matched against accepted_courier_user_id and user_id in
 * server data, so another courier's records are not cached as this one's.
 */
class CourierOfflineRepository(context: Context, private val userId: Int) {
    private val store = AccountOfflineStore(context, userId)
    /**
     * A shared monitor's state is read synchronously by ensureOnline and prefetchDetails; nothing
     * here collects the flow.
     */
    val connection: StateFlow<ConnectionState> = ConnectionMonitor.get(context).state
    fun valid(): Boolean = store.valid()
    /**
     * Returns null both when nothing is cached and when the cached text no longer parses, so
     * callers cannot tell these two cases apart.
     */
    fun cachedJobs(): List<CourierRequestSummaryDto>? = store.read("jobs")?.let { runCatching { CourierMobileApi.parseRequestSummaryList(JSONArray(it)) }.getOrNull() }
    fun cachedProfile(): CourierProfileDto? = store.read("courier-profile")?.let { runCatching { CourierMobileApi.parseProfile(JSONObject(it)) }.getOrNull() }

    // Without a positive id, the first cached job is used; the detail cache is preferred over the summary list.
    fun cachedJob(id: Int): CourierRequestDetailDto? = runCatching {
        val jobs = JSONArray(store.read("jobs") ?: "[]")
        // The return null leaves cachedJob itself, because runCatching is inline. For example, id
        // 0 with cached jobs [{id:7},{id:9}] resolves to 7, and an empty list gives null.
        val requested = if (id > 0) id else jobs.optJSONObject(0)?.optInt("id") ?: return null
        // Without a detail entry, the summary object with the same id is parsed as a detail, so
        // the fields found only in details are missing.
        val raw = store.read("job:$requested")?.let { JSONObject(it) } ?: (0 until jobs.length()).map { jobs.getJSONObject(it) }.firstOrNull { it.optInt("id") == requested }
        raw?.let(CourierMobileApi::parseRequestDetail)
    }.getOrNull()

    fun fetchProfile(): CourierProfileDto? {
        ensureOnline()
        try {
            val profile = CourierMobileApi.fetchProfile(userId) { raw ->
                if (raw.optInt("user_id") != userId) return@fetchProfile
                // Only the PROFILE_KEYS subset is stored, and only when the response belongs to
                // this userId.
                store.put("courier-profile", raw.select(PROFILE_KEYS).toString())
            }
            // A null profile means the account has no courier profile, so every cached courier
            // record is dropped.
            if (profile == null) {
                store.remove("courier-profile")
                store.remove("jobs")
                store.retainDetails(emptySet())
            }
            return profile
        } catch (e: CourierMobileApiHttpException) {
            // Auth failures clear the same three kinds of data as fetchJobs and fetchJob, so no
            // cached jobs survive a lost session.
            if (e.code in setOf(401, 403)) {
                store.remove("courier-profile")
                store.remove("jobs")
                store.retainDetails(emptySet())
            }
            throw e
        }
    }

    /**
     * Throws IOException before any request is made, so callers handle offline the same way as a
     * network error.
     */
    fun ensureOnline() {
        if (!connection.value.available) throw IOException("Нет соединения. Действие требует ответа сервера.")
    }

    fun fetchJobs(): List<CourierRequestSummaryDto> {
        try {
            return fetchJobsInternal()
        } catch (e: CourierMobileApiHttpException) {
            if (e.code in setOf(401, 403)) {
                store.remove("jobs")
                store.remove("courier-profile")
                store.retainDetails(emptySet())
            }
            throw e
        }
    }

    /**
     * Any exception before store.put, such as a failed check or a network error, leaves the
     * previous "jobs" value untouched.
     */
    private fun fetchJobsInternal(): List<CourierRequestSummaryDto> {
        ensureOnline()
        val jobs = mutableListOf<JSONObject>()
        // Page through every active status; the raw items are collected by the callback.
        for (status in ACTIVE) {
            var offset = 0
            while (true) {
                // Pages hold 200 items, and the offset grows by the number of items returned. With
                // a total of 450, requests use offsets 0, 200 and 400, and the third page of 50
                // makes the offset 450, which ends the loop.
                val page = CourierMobileApi.fetchMyJobs(userId, status, 200, offset) { root ->
                    val items = root.getJSONArray("items")
                    for (i in 0 until items.length()) jobs += items.getJSONObject(i)
                }
                // Refuses to build an offline copy of more than 1000 jobs per status.
                check(page.total <= 1000) { "Слишком много активных доставок для локальной копии" }
                if (page.items.isEmpty()) {
                    // An empty page before the reported total is reached is an inconsistent
                    // response and fails rather than caching a partial list.
                    check(offset >= page.total)
                    break
                }
                offset += page.items.size
                if (offset >= page.total) break
            }
        }
        // Keeps only jobs still accepted by this courier in an active status. distinctBy keeps the
        // first copy of each id seen across the status loops.
        val summaryJobs = jobs.filter {
            it.optInt("accepted_courier_user_id") == userId && it.optString("status") in ACTIVE
        }.distinctBy { it.optInt("id") }
        // The session is checked again after the network calls, so data fetched for a previous
        // session is not written.
        check(valid()) { "Сеанс изменился" }
        val array = JSONArray()
        summaryJobs.forEach { array.put(sanitizeJob(it)) }
        store.put("jobs", array.toString())
        // Merge fresh summary fields into already cached details, keeping the detail-only fields.
        summaryJobs.forEach { job ->
            store.update("job:${job.optInt("id")}") { current ->
                current ?: return@update null
                val existing = JSONObject(current)
                val sanitized = sanitizeJob(job)
                sanitized.keys().forEach { key ->
                    if (key == "pickup_point") {
                        val existingPoint = existing.optJSONObject(key) ?: JSONObject()
                        val newPoint = sanitized.getJSONObject(key)
                        newPoint.keys().forEach { point -> existingPoint.put(point, newPoint.get(point)) }
                        existing.put(key, existingPoint)
                    } else {
                        existing.put(key, sanitized.get(key))
                    }
                }
                // sanitizeJob already drops the phone from the new data, but the existing detail
                // could still hold an older one, so it is removed here too.
                if (job.has("recipient_phone_visible_to_courier") && !job.optBoolean("recipient_phone_visible_to_courier")) {
                    existing.remove("recipient_phone")
                }
                existing.toString()
            }
        }
        // Passes the ids in the new list; the auth-failure paths pass an empty set.
        store.retainDetails(summaryJobs.map { it.optInt("id") }.toSet())
        // Parses the sanitized array, so the returned list matches exactly what was cached.
        return CourierMobileApi.parseRequestSummaryList(array)
    }

    fun prefetchDetails(items: List<CourierRequestSummaryDto>) {
        items.forEach { summary ->
            if (!connection.value.available || !valid()) return
            runCatching { fetchJob(summary.id) }
        }
    }

    fun fetchJob(id: Int): CourierRequestDetailDto? {
        ensureOnline()
        try {
            // A positive id fetches that job; zero or negative asks for the current job. Both
            // routes cache the raw response through cacheJob.
            val job = if (id > 0) {
                CourierMobileApi.fetchJobById(userId, id, ::cacheJob)
            } else {
                CourierMobileApi.fetchCurrentJob(userId, ::cacheJob)
            }
            check(valid()) { "Сеанс изменился" }
            // A null answer for a specific id means the job is gone, so its stale detail is
            // dropped.
            if (job == null && id > 0) store.remove("job:$id")
            return job
        } catch (e: CourierMobileApiHttpException) {
            if (e.code in setOf(401, 403)) {
                store.remove("jobs")
                store.remove("courier-profile")
                store.retainDetails(emptySet())
            } else if (e.code == 404 && id > 0) {
                store.remove("job:$id")
                store.update("jobs") { current ->
                    val array = JSONArray(current ?: "[]")
                    val filtered = JSONArray()
                    for (i in 0 until array.length()) if (array.getJSONObject(i).optInt("id") != id) filtered.put(array.getJSONObject(i))
                    filtered.toString()
                }
            }
            throw e
        }
    }

    /**
     * Upserts a job into the cached list and its detail only while it is active for this courier.
     * For example, raw {id:5, status:"delivered"} removes id 5 from the list and deletes "job:5".
     */
    fun cacheJob(raw: JSONObject) {
        val active = raw.optInt("accepted_courier_user_id") == userId && raw.optString("status") in ACTIVE
        store.update("jobs") { current ->
            val array = runCatching { JSONArray(current ?: "[]") }.getOrElse { JSONArray() }
            val next = JSONArray()
            var found = false
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                if (item.optInt("id") == raw.optInt("id")) {
                    found = true
                    if (active) next.put(sanitizeJob(raw))
                } else next.put(item)
            }
            if (active && !found) next.put(sanitizeJob(raw))
            next.toString()
        }
        val id = raw.optInt("id")
        // The list is updated even for a missing id (optInt gives 0), but a detail is only written
        // for positive ids.
        if (id <= 0) return
        if (active) {
            store.put("job:$id", sanitizeJob(raw).toString())
        } else {
            store.remove("job:$id")
        }
    }

    /**
     * Writes the confirmed fields onto the cached detail and sends them through cacheJob, so a
     * terminal status drops the job from the cache. The uncertain flag is cleared even when no
     * detail is cached.
     */
    fun recordConfirmed(job: CourierRequestDetailDto) {
        val current = store.read("job:${job.id}")
        if (current != null) {
            val updated = JSONObject(current)
                .put("status", job.status)
                .put("updated_at", job.updatedAt)
                .put("accepted_courier_user_id", job.acceptedCourierUserId)
                .put("contains_energy_drinks_18_plus", job.containsEnergyDrinks18Plus)
                .put("picked_up_at", job.pickedUpAt)
                .put("delivered_at", job.deliveredAt)
                .put("arrived_pickup_at", job.arrivedPickupAt)
                .put("robot_notification", job.robotNotification?.let {
                    JSONObject().put("status", it.status).put("attempted_at", it.attemptedAt)
                        .put("finished_at", it.finishedAt).put("answered_at", it.answeredAt)
                        .put("playback_completed", it.playbackCompleted).put("message", it.message)
                        .put("action_required", it.actionRequired)
                } ?: JSONObject.NULL)
            // A null payment leaves the cached customer_payment as it was instead of clearing it.
            job.customerPayment?.let {
                updated.put("customer_payment",
                    JSONObject().put("id", it.id).put("expected_method", it.expectedMethod)
                        .put("actual_method", it.actualMethod).put("amount_kopecks", it.amountKopecks)
                        .put("status", it.status).put("collected_at", it.collectedAt)
                        .put("cash_handed_over_at", it.cashHandedOverAt))
            }
            cacheJob(updated)
        }
        reconciled(job.id)
    }
    /**
     * The flag is tracked by whether the key exists; its stored value is never read.
     */
    fun cabinetUncertain(): Boolean = store.read("cabinet-uncertain") != null
    fun cabinetUncertain(value: Boolean) { if (value) store.put("cabinet-uncertain", "true") else store.remove("cabinet-uncertain") }
    fun cacheProfile(profile: CourierProfileDto) {
        // Merges into the cached profile, so fields not set here, such as level, keep their
        // earlier values. user_id is always this repository's userId.
        store.update("courier-profile") { current -> JSONObject(current ?: "{}").put("id", profile.id).put("user_id", userId).put("status", profile.status).put("is_online", profile.isOnline).put("last_online_at", profile.lastOnlineAt).toString() }
    }
    /**
     * Per-job flags set by markUncertain and cleared by reconciled or recordConfirmed.
     */
    fun uncertain(id: Int): Boolean = store.read("uncertain:$id") != null
    fun markUncertain(id: Int) = store.put("uncertain:$id", "true")
    fun reconciled(id: Int) = store.remove("uncertain:$id")

    companion object {
        // Statuses that count as active: they drive both the paging in fetchJobsInternal and the
        // active test in cacheJob.
        val ACTIVE = setOf("accepted", "to_pickup", "arrived_pickup", "picked_up", "on_the_way", "transfer_pending")
        // Whitelists of the fields allowed into the offline copy; anything else in server
        // responses is dropped.
        private val JOB_KEYS = "id public_code creator_user_id customer_user_id pickup_point_id accepted_courier_user_id status required_courier_type delivery_address delivery_lat delivery_lng scheduled_for delivery_deadline_at delivery_to_door door_delivery_surcharge_tokens_snapshot charged_tokens payout_percent_bps courier_reward_tokens platform_fee_tokens payment_status charged_at refunded_tokens recipient_name recipient_phone recipient_phone_visible_to_courier customer_comment operator_comment accepted_at arrived_pickup_at picked_up_at delivered_at canceled_at created_at updated_at delivery_minutes delivery_overdue contains_energy_drinks_18_plus recipient_age_check".split(' ').toSet()
        private val POINT_KEYS = "id title address latitude longitude lat lng city service_city_id service_city_name service_city_timezone contact_name contact_phone comment".split(' ').toSet()
        private val PAYMENT_KEYS = "id expected_method actual_method amount_kopecks status collection_failure_comment collected_at cash_handed_over_at cash_received_at disputed_at dispute_comment".split(' ').toSet()
        private val PROFILE_KEYS = "id user_id status work_mode courier_type transport_type is_online last_online_at experience_points level level_title active_requests_count total_deliveries".split(' ').toSet()

        // Copies only the listed keys that are present.
        private fun JSONObject.select(keys: Set<String>) = JSONObject().also { target -> keys.forEach { key -> if (has(key)) target.put(key, get(key)) } }

        // Keeps only the whitelisted fields of a job and its nested objects for the offline copy.
        internal fun sanitizeJob(raw: JSONObject): JSONObject {
            val target = raw.select(JOB_KEYS)
            // robot_notification is always present in the output, as JSONObject.NULL when the
            // source has none.
            target.put("robot_notification", raw.optJSONObject("robot_notification")?.select(setOf("status", "attempted_at", "finished_at", "answered_at", "playback_completed", "message", "action_required")) ?: JSONObject.NULL)
            raw.optJSONObject("pickup_point")?.let { target.put("pickup_point", it.select(POINT_KEYS)) }
            raw.optJSONObject("pickup_waiting")?.let { target.put("pickup_waiting", it.select(setOf("active", "started_at", "free_until", "finished_at", "free_minutes", "paid_enabled", "paid_tokens_per_minute", "paid_minutes", "charged_tokens", "charged_at", "confirmation_method", "arrival_distance_m", "location_suspicious"))) }
            raw.optJSONObject("customer_payment")?.let { target.put("customer_payment", it.select(PAYMENT_KEYS)) }
            // Removes recipient_phone only when the visibility flag is present and false; a
            // missing flag keeps the phone.
            if (raw.has("recipient_phone_visible_to_courier") && !raw.optBoolean("recipient_phone_visible_to_courier")) target.remove("recipient_phone")
            return target
        }
    }
}
