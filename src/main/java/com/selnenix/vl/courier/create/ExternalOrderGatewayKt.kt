/*
 * Reads server responses: one function decides whether an HTTP error is a door-delivery refusal,
 * and another maps preflight JSON to ExternalDeliveryCheck.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierMobileApiHttpException
import org.json.JSONObject

/**
 * Any 400 counts as a refusal. For other codes, a null body or a body that is not JSON gives
 * false.
 */
fun isDoorDeliveryRefusal(error: CourierMobileApiHttpException): Boolean =
    error.code == 400 || runCatching { error.rawBody?.let { JSONObject(it).optString("code") } }.getOrNull() ==
        "DOOR_DELIVERY_UNAVAILABLE"

/**
 * optString yields the text "null" for JSON null, so that text is treated as absent. server_now
 * and expires_at are required and throw when missing. A missing or null surcharge becomes 0.
 */
fun parseExternalCheck(json: JSONObject) = ExternalDeliveryCheck(
    available = json.optBoolean("available"),
    code = json.optString("code").takeIf { it != "null" },
    scheduledFor = json.optString("scheduled_for").takeIf { it.isNotBlank() && it != "null" },
    serverNow = json.getString("server_now"),
    expiresAt = json.getString("expires_at"),
    earliestPickupAt = json.optString("earliest_pickup_at").takeIf { it.isNotBlank() && it != "null" },
    price = if (json.isNull("price_tokens")) null else json.getInt("price_tokens"),
    zoneId = if (json.isNull("delivery_zone_id")) null else json.getInt("delivery_zone_id"),
    basePrice = if (json.isNull("base_price_tokens")) null else json.optInt("base_price_tokens"),
    doorDeliverySurcharge = if (json.isNull("door_delivery_surcharge_tokens")) 0 else json.optInt("door_delivery_surcharge_tokens"),
    doorDelivery = parseExternalDoorDelivery(json.optJSONObject("door_delivery")),
)
