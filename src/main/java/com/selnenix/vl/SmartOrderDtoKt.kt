/*
 * Turns server JSON and deep-link paths into smart-order data and delivery-tracking intents.
 * parseSmartOrder fills SmartOrderDto through optionalText, and the link helpers pull out the
 * public code that customerDeliveryIntent passes to MainActivity.
 */
@file:JvmName("SmartOrderDtoKt")

package com.selnenix.vl

import android.content.Context
import android.content.Intent

import org.json.JSONObject

/**
 * Five uppercase hex digits, a hyphen, then five more; lowercase letters do not match.
 */
val SMART_ORDER_CODE = Regex("""[0-9A-F]{5}-[0-9A-F]{5}""")

// Пуш-типы публичного трекинга доставки (статус-пуш,
// пуш номера/напоминания, пуш «курьер на месте»).
val PUBLIC_DELIVERY_PUSH_TYPES = setOf(
    "smart_order_reminder",
    "smart_order_number",
    "smart_arrival",
    "courier_customer_stage",
)

private val customerDeliveryPath = Regex("""/courier/requests/([0-9A-F]{5}-[0-9A-F]{5})""")

/**
 * matchEntire needs the whole string to be the path, so "/courier/requests/1A2B3-C4D5E" gives
 * "1A2B3-C4D5E", but a full URL with a host gives null, and so does a null link.
 */
fun customerDeliveryCodeFromLink(link: String?): String? =
    customerDeliveryPath.matchEntire(link ?: "")?.groupValues?.get(1)

fun customerDeliveryIntent(context: Context, code: String): Intent =
    Intent(context, MainActivity::class.java).apply {
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TOP reuses an existing
        // MainActivity by clearing the activities above it.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The type is one of PUBLIC_DELIVERY_PUSH_TYPES, so the code takes the same path as a
        // delivery push.
        putExtra("type", "courier_customer_stage")
        putExtra("public_code", code)
    }

/**
 * isNull is true for a missing key as well as a JSON null.
 */
private fun JSONObject.optionalText(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

fun parseSmartOrder(data: JSONObject): SmartOrderDto {
    val state = data.optString("state")
    return SmartOrderDto(
        state = state,
        partnerUrl = data.optionalText("partner_url"),
        buttonLabel = data.optionalText("button_label"),
        number = data.optionalText("number"),
        version = data.optInt("version"),
        fourDigits = data.optString("number_format") == "FOUR_DIGITS",
        canSubmitNumber = data.optBoolean("can_submit_number"),
        numberRequired = data.optBoolean("number_required"),
        autoRemind = data.optBoolean("auto_remind"),
        readyToOrder = data.optBoolean(
            "ready_to_order",
            state in setOf("time_to_order", "reminder_queued", "arrived_pickup"),
        ),
        notificationChannels = data.optJSONArray("notification_channels")
            ?.let { array ->
                // Entries that are not objects are skipped.
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.let { item ->
                        SmartOrderChannel(
                            channel = item.optString("channel"),
                            status = item.optString("status"),
                        )
                    }
                }
            }.orEmpty(),
    )
}
