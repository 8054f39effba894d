/*
 * Turns a delivery JSON payload into a CustomerDeliveryView. Small readers normalise strings,
 * counts and coordinates, and sections that are absent or malformed become null or an empty list
 * instead of throwing.
 */
@file:JvmName("CustomerDeliveryViewKt")

package com.selnenix.vl.courier.request_detail

import org.json.JSONArray
import org.json.JSONObject

// Trimmed string value, or null when the key is null, missing or blank.
private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).trim().takeIf(String::isNotBlank)

// Missing or negative values are treated as absent.
private fun JSONObject.number(key: String): Int? = optInt(key, -1).takeIf { it >= 0 }

/**
 * optDouble yields NaN for a missing key, and NaN fails both range checks, so a point missing
 * either coordinate becomes null, as does lat 95.0.
 */
private fun JSONObject.point(): CustomerMapPoint? {
    val lat = optDouble("lat")
    val lng = optDouble("lng")
    return if (lat in -90.0..90.0 && lng in -180.0..180.0) CustomerMapPoint(lat, lng) else null
}

/**
 * optJSONObject gives null for elements that are not objects, so such elements are skipped rather
 * than failing the whole list.
 */
private fun objects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull(array::optJSONObject)

/**
 * Entries lacking any of phase, label or at are dropped, not partially filled.
 */
internal fun JSONObject.deliveryHistory(key: String): List<CustomerDeliveryMoment> = objects(optJSONArray(key)).mapNotNull { item ->
    CustomerDeliveryMoment(item.text("phase") ?: return@mapNotNull null, item.text("label") ?: return@mapNotNull null, item.text("at") ?: return@mapNotNull null)
}

internal fun parseCustomerDeliveryView(data: JSONObject): CustomerDeliveryView {
    val tracking = data.optJSONObject("tracking")
    val courierLocation = tracking?.optJSONObject("courier")
    // The whole map is null when the chosen marker is missing or out of range; any target other
    // than "destination" uses pickup_marker.
    val map = tracking?.optJSONObject("map")?.let { item ->
        val target = item.text("target") ?: "pickup"
        // The marker shown depends on where the courier is heading.
        val marker = item.optJSONObject(if (target == "destination") "destination_marker" else "pickup_marker")?.point() ?: return@let null
        // The update time prefers the flat courier_location_at and otherwise falls back to
        // recorded_at inside courier_location; invalid track points are silently removed.
        CustomerTracking(
            target,
            marker,
            item.optJSONObject("courier_location")?.point(),
            item.text("courier_location_at") ?: item.optJSONObject("courier_location")?.text("recorded_at"),
            objects(item.optJSONArray("track")).mapNotNull(JSONObject::point),
            item.text("courier_location_valid_until")
        )
    }
    val waitingData = data.optJSONObject("waiting")
    // Timestamps and counts use text or number, so missing or negative counts stay null, whereas
    // the optInt fields default to 0 and state is read untrimmed.
    val waiting = waitingData?.let { item ->
        CustomerWaiting(item.optBoolean("active"), item.optBoolean("paid_enabled"), item.optBoolean("finance_visible"), item.text("arrived_at"), item.text("planned_at"), item.text("free_until"), item.text("finished_at"), item.text("server_now"), item.number("free_minutes"), item.number("actual_seconds"), item.number("free_actual_seconds"), item.text("payer"), item.number("after_planned_seconds"), item.optInt("paid_minutes"), item.optInt("paid_tokens_per_minute"), item.optInt("estimated_tokens"), item.optInt("charged_tokens"), item.optString("state"), item.optInt("estimated_minutes"), item.number("free_remaining_seconds"))
    }
    val costData = data.optJSONObject("cost")
    // Waiting tokens and outstanding debt come from nested objects and fall back to 0 when those
    // objects are absent.
    val cost = costData?.let { item ->
        CustomerDeliveryCost(item.optInt("base_tokens"), item.optInt("door_tokens"), item.optJSONObject("waiting")?.optInt("tokens") ?: 0, item.optInt("full_tokens"), item.optInt("charged_tokens"), item.optJSONObject("debt")?.optInt("outstanding_tokens") ?: 0, item.optInt("refunded_tokens"), item.optInt("total_tokens"), item.text("payment_state"))
    }
    // Events need both a title and a time; the minutes and tokens default to 0.
    val waitingHistory = objects(data.optJSONArray("waiting_history")).mapNotNull { item ->
        CustomerWaitingEvent(item.text("title") ?: return@mapNotNull null, item.text("at") ?: return@mapNotNull null, item.optInt("paid_minutes"), item.optInt("tokens"))
    }
    // The top-level courier_vehicle takes precedence over the vehicle nested under
    // tracking.courier.
    return CustomerDeliveryView(
        history = data.deliveryHistory("history"),
        map = map,
        nearbyUntil = tracking?.text("nearby_until"),
        courierName = courierLocation?.text("first_name"),
        transport = courierLocation?.text("transport"),
        vehicle = data.text("courier_vehicle") ?: courierLocation?.text("vehicle"),
        plate = data.text("courier_plate"),
        waiting = waiting,
        waitingHistory = waitingHistory,
        cost = cost,
        restaurantNumber = data.text("restaurant_order_number")
    )
}
