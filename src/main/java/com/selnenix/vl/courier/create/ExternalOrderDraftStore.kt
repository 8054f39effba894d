/*
 * Keeps one external-order wizard draft per user and delivery point as a JSON string in
 * SharedPreferences, and turns it back into an ExternalWizardDraft. writeDraft flattens the wizard
 * state into JSON and saves it with commit. readDraft first calls read, which drops or trims stale
 * drafts and checks the point and scheduled time. It then checks the request key and time fields
 * and maps the JSON back into state. Any parse or check failure inside runCatching yields null
 * instead of an exception.
 */
package com.selnenix.vl.courier.create

import android.content.Context
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal class ExternalOrderDraftStore(
    context: Context,
    private val userId: Int,
    private val pointId: Int,
) : ExternalWizardStorage {
    /**
     * The file name includes userId and the entry key includes pointId, so each user has a
     * separate file with one draft per point.
     */
    private val prefs = context.getSharedPreferences("courier_external_order_$userId", Context.MODE_PRIVATE)
    private val key = "point_$pointId"

    fun read(): JSONObject? {
        return runCatching {
            // This return leaves read directly from inside the lambda, so a missing entry gives
            // null.
            val raw = prefs.getString(key, null) ?: return null
            val value = JSONObject(raw)
            val now = System.currentTimeMillis()
            // A missing started_at is read as 0 by optLong.
            if (!externalDraftIsFresh(value.optLong("started_at"), now)) {
                // An expired draft whose creation is uncertain is kept, without its address and pricing.
                if (value.optBoolean("creation_uncertain")) {
                    value.remove("address")
                    value.remove("lat")
                    value.remove("lng")
                    value.remove("price_tokens")
                    value.remove("zone_id")
                    value.remove("confirmed_price")
                    // The trimmed draft is written back, then returned without the point and
                    // scheduled_for checks below.
                    save(value)
                    return value
                } else clear()
                return null
            }
            // A mismatch throws inside runCatching, so read returns null, but the entry stays
            // stored.
            require(value.getInt("point_id") == pointId)
            // The result is unused; this line only matters when parsing scheduled_for fails.
            externalPickupInstant(value.getString("scheduled_for"))
            value
        }.getOrNull()
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    fun save(value: JSONObject) = prefs.edit().putString(key, value.toString()).commit()

    fun clear() {
        clearDraft()
    }

    /**
     * A random UUID has only hex digits and hyphens, so with the prefix it passes the request-key
     * pattern in readDraft.
     */
    override fun newKey(): String = "external:${UUID.randomUUID()}"

    override fun clearDraft(): Boolean = prefs.edit().remove(key).commit()

    override fun readDraft(): ExternalWizardDraft? {
        val value = read() ?: return null
        return runCatching {
            // A draft with no user_id defaults to this userId and passes.
            require(value.optInt("user_id", userId) == userId)
            val requestKey = value.getString("request_key")
            // The key must be 1 to 191 letters, digits, colons, underscores or hyphens.
            require(Regex("[A-Za-z0-9:_-]{1,191}").matches(requestKey))
            // Each time field that is non-blank and not the literal "null" is parsed only to check
            // it, so a malformed value rejects the whole draft.
            listOf("confirmed_ready_at", "proposed_time").forEach { field ->
                value.optString(field).takeIf { it.isNotBlank() && it != "null" }?.let { externalPickupInstant(it) }
            }
            // "confirmed" and "restaurant" map to their steps as the enum names do; unknown or
            // missing steps fall back to DELIVERY.
            val step = when (value.optString("step")) {
                "confirmed", ExternalOrderStep.COURIER.name -> ExternalOrderStep.COURIER
                "restaurant", ExternalOrderStep.RESTAURANT.name -> ExternalOrderStep.RESTAURANT
                else -> ExternalOrderStep.DELIVERY
            }
            // A trimmed stale draft has no price_tokens, so its check is null; a zone_id of 0 or
            // missing becomes null.
            val check = value.optInt("price_tokens", -1).takeIf { it >= 0 }?.let { price ->
                ExternalDeliveryCheck(
                    available = true,
                    scheduledFor = value.getString("scheduled_for"),
                    serverNow = value.optString("checked_at"),
                    expiresAt = value.optString("expires_at"),
                    price = price,
                    zoneId = value.optInt("zone_id").takeIf { it > 0 },
                )
            }
            // A stored fingerprint counts only when terms_accepted is also true.
            val acceptedTermsFingerprint = value.optString("accepted_terms_fingerprint")
                .takeIf { value.optBoolean("terms_accepted") && it.isNotBlank() && it != "null" }
            // A missing or unknown name makes valueOf throw, giving null here.
            val resumeAfterTerms = runCatching {
                ExternalOrderStep.valueOf(value.optString("resume_after_terms"))
            }.getOrNull()
            // When has_proposed_time is false, scheduledFor is null even though scheduled_for
            // holds a placeholder. browserOpened defaults to true past DELIVERY, and
            // restaurantConfirmed defaults to true only at COURIER. Missing lat or lng read as NaN
            // and become null.
            val state = ExternalOrderWizardState(
                acceptedTermsFingerprint = acceptedTermsFingerprint,
                resumeAfterTerms = resumeAfterTerms,
                step = step,
                address = ExternalDeliveryAddress(
                    text = value.optString("address"),
                    lat = value.optDouble("lat").takeIf { it.isFinite() },
                    lng = value.optDouble("lng").takeIf { it.isFinite() },
                ),
                scheduledFor = if (value.optBoolean("has_proposed_time", true)) value.getString("scheduled_for") else null,
                confirmedReadyAt = value.optString("confirmed_ready_at").takeIf { it.isNotBlank() && it != "null" },
                confirmedPrice = value.optInt("confirmed_price", -1).takeIf { it >= 0 },
                check = check,
                browserOpened = value.optBoolean("browser_opened", step != ExternalOrderStep.DELIVERY),
                restaurantConfirmed = value.optBoolean("restaurant_confirmed", step == ExternalOrderStep.COURIER),
                proposedTime = value.optString("proposed_time").takeIf { it.isNotBlank() && it != "null" },
                deliveryToDoor = value.optBoolean("delivery_to_door", false),
                creationUncertain = value.optBoolean("creation_uncertain"),
            )
            // timeSource is filled in last because restoredExternalTimeSource takes the rebuilt
            // state.
            ExternalWizardDraft(
                userId = userId,
                pointId = pointId,
                createdAt = value.getLong("started_at"),
                requestKey = requestKey,
                state = state.copy(
                    timeSource = restoredExternalTimeSource(value.optString("time_source"), state),
                ),
            )
        }.getOrNull()
    }

    override fun writeDraft(draft: ExternalWizardDraft): Boolean {
        val state = draft.state
        // read judges freshness from started_at, not draft_expires_at. scheduled_for falls back to
        // the creation instant, so getString in readDraft finds a value, and has_proposed_time
        // records whether that value is real.
        val value = JSONObject()
            .put("user_id", userId)
            .put("point_id", pointId)
            .put("started_at", draft.createdAt)
            // 6 hours
            .put("draft_expires_at", draft.createdAt + 21_600_000L)
            .put("step", state.step.name)
            .put("request_key", draft.requestKey)
            .put(
                "scheduled_for",
                state.scheduledFor ?: Instant.ofEpochMilli(draft.createdAt).toString(),
            )
            .put("has_proposed_time", state.scheduledFor != null)
            .put("time_source", state.timeSource.name)
            .put("confirmed_ready_at", state.confirmedReadyAt)
            .put("confirmed_price", state.confirmedPrice)
            .put("terms_fingerprint", state.conditions?.fingerprint)
            .put("terms_accepted", state.termsAccepted)
            .put("accepted_terms_fingerprint", state.acceptedTermsFingerprint)
            .put("resume_after_terms", state.resumeAfterTerms?.name)
            .put("proposed_time", state.proposedTime)
            .put("address", state.address.text)
            .put("lat", state.address.lat)
            .put("lng", state.address.lng)
            .put("browser_opened", state.browserOpened)
            .put("restaurant_confirmed", state.restaurantConfirmed)
            .put("delivery_to_door", state.deliveryToDoor)
            .put("creation_uncertain", state.creationUncertain)
        // Pricing fields are written only when a delivery check exists, which is what readDraft
        // relies on to rebuild it.
        state.check?.let {
            value
                .put("price_tokens", it.price)
                .put("zone_id", it.zoneId)
                .put("checked_at", it.serverNow)
                .put("expires_at", it.expiresAt)
        }
        // Returns the commit result, so false means the draft was not stored.
        return save(value)
    }
}
