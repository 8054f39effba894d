package com.selnenix.vl

import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.toJson
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object FoodSellerApi {
    fun findOrCreateCourierRecipientByPhone(organizationId: Int, userId: Int, phone: String): FoodSellerCourierRecipientDto {
        // Trim before encoding so edge spaces are not sent. URLEncoder turns a leading "+" into
        // %2B; raw, it would reach the server as a space.
        val encodedPhone = URLEncoder.encode(phone.trim(), "UTF-8")
        // The organization id is clamped to at least 1, so 0 or a negative id is sent as 1.
        val s = requestJson(
            method = "GET",
            url = "https://delivery-api.example/api/seller/food/courier/recipient-by-phone?organization_id=${organizationId.coerceAtLeast(1)}&phone=$encodedPhone",
            userId = userId,
            body = null,
        ) ?: JSONObject()
        // If "recipient" is absent, every field falls back to its default, while found and created
        // are still read from the top-level object.
        val r = s.optJSONObject("recipient") ?: JSONObject()
        return FoodSellerCourierRecipientDto(
            userId = r.optInt("user_id", 0).takeIf { it > 0 },
            phone = r.optString("phone", "").trim(),
            phoneNormalized = r.optString("phone_normalized", "").trim(),
            name = r.optString("name", "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a").trim().ifBlank { "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a" },
            deliveryAddress = optNullableString(r, "delivery_address_base") ?: optNullableString(r, "delivery_address"),
            deliveryAddressType = DeliveryDetails.addressType(optNullableString(r, "delivery_address_type")),
            deliveryApartment = optNullableString(r, "delivery_apartment"),
            deliveryEntrance = optNullableString(r, "delivery_entrance"),
            deliveryFloor = optNullableString(r, "delivery_floor"),
            deliveryIntercom = optNullableString(r, "delivery_intercom"),
            deliveryComment = optNullableString(r, "delivery_comment"),
            deliveryLat = r.optDouble("delivery_lat").takeIf { !it.isNaN() },
            deliveryLng = r.optDouble("delivery_lng").takeIf { !it.isNaN() },
            deliveryZoneId = r.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryZoneTitle = optNullableString(r, "delivery_zone_title"),
            deliveryZoneStatus = r.optString("delivery_zone_status", "unconfirmed"),
            deliveryZoneSource = optNullableString(r, "delivery_zone_source"),
            found = s.optBoolean("found", false),
            created = s.optBoolean("created", false),
        )
    }

    /**
     * Blank optional strings are still sent, after DeliveryDetails.forSave normalizes them. Only
     * the coordinates, the map selection and the energy-drink flag can be left out of the body.
     */
    fun createFreeCourierCall(
        organizationId: Int,
        userId: Int,
        recipientPhone: String,
        recipientName: String,
        deliveryAddress: String,
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        deliveryZoneId: Int,
        scheduledForIso: String,
        requiredCourierType: String,
        customerComment: String?,
        deliveryToDoor: Boolean = false,
        deliveryAddressType: String = "apartment",
        deliveryApartment: String = "",
        deliveryEntrance: String = "",
        deliveryFloor: String = "",
        deliveryIntercom: String = "",
        deliveryComment: String = "",
        customerPaymentMethod: String = "paid",
        customerPaymentAmountKopecks: Int = 0,
        energyDrinks18PlusAvailable: Boolean = false,
        containsEnergyDrinks18Plus: Boolean = false,
        mapSelection: ConfirmedPickerPoint? = null,
    ): FoodSellerCreatedCourierRequestDto {
        val details = DeliveryDetails.forSave(
            addressType = deliveryAddressType,
            apartment = deliveryApartment,
            entrance = deliveryEntrance,
            floor = deliveryFloor,
            intercom = deliveryIntercom,
            comment = deliveryComment,
        )
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("recipient_phone", recipientPhone.trim())
            put("recipient_name", recipientName.trim())
            put("delivery_address", deliveryAddress.trim())
            if (mapSelection != null) put("delivery_map_selection", toJson(mapSelection))
            // Non-finite coordinates are skipped, because org.json rejects NaN and infinite
            // doubles with a JSONException.
            if (deliveryLat != null && deliveryLat.isFinite()) put("delivery_lat", deliveryLat)
            if (deliveryLng != null && deliveryLng.isFinite()) put("delivery_lng", deliveryLng)
            put("delivery_zone_id", deliveryZoneId.coerceAtLeast(1))
            put("scheduled_for", scheduledForIso.trim())
            // Courier type and payment method are lowercased, so "Foot" and "foot" send the same
            // value.
            put("required_courier_type", requiredCourierType.trim().lowercase())
            put("delivery_to_door", deliveryToDoor)
            put("delivery_address_type", details.type)
            put("delivery_apartment", details.apartment)
            put("delivery_entrance", details.entrance)
            put("delivery_floor", details.floor)
            put("delivery_intercom", details.intercom)
            put("delivery_comment", details.comment)
            put("customer_payment_method", customerPaymentMethod.trim().lowercase())
            // The amount is in kopecks and clamped at 0, so 15000 sends 150.00 rubles and -5 sends
            // 0.
            put("customer_payment_amount_kopecks", customerPaymentAmountKopecks.coerceAtLeast(0))
            // A blank comment is sent as an explicit JSON null, not omitted. The dispute call
            // instead leaves its comment key out.
            if (!customerComment.isNullOrBlank()) put("customer_comment", customerComment.trim()) else put("customer_comment", JSONObject.NULL)
            // The 18+ flag is sent only when the option is available. Otherwise the key is absent,
            // not false.
            if (energyDrinks18PlusAvailable) {
                put("contains_energy_drinks_18_plus", containsEnergyDrinks18Plus)
            }
        }
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/free-call",
            userId = userId,
            body = body,
        ) ?: JSONObject()
        val request = s.optJSONObject("request")
        val requestId = request?.optInt("id", 0) ?: 0
        // A response without a positive request id throws IllegalStateException before the share
        // link is parsed.
        check(requestId > 0) { "Free courier call response has no request id" }
        return FoodSellerCreatedCourierRequestDto(
            requestId = requestId,
            publicCode = request?.optString("public_code", "")?.trim().orEmpty(),
            shareLink = parseDeliveryShareLink(s.optJSONObject("share_link")),
        )
    }

    fun confirmCourierCashReceived(organizationId: Int, userId: Int, requestId: Int): CourierCustomerPaymentDto {
        // The request id is clamped as well, so 0 turns the path into /requests/1/.
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/requests/" + requestId.coerceAtLeast(1) + "/customer-payment/confirm-cash-received",
            userId = userId,
            body = JSONObject().put("organization_id", organizationId.coerceAtLeast(1)),
        )
        // An empty or null response body ends in an error, not in a default payment state.
        return parseCustomerPayment(s ?: JSONObject()) ?: error("Сервер не вернул состояние оплаты")
    }

    fun disputeCourierCashHandover(organizationId: Int, userId: Int, requestId: Int, comment: String?): CourierCustomerPaymentDto {
        val body = JSONObject().put("organization_id", organizationId.coerceAtLeast(1))
        if (!comment.isNullOrBlank()) body.put("comment", comment.trim())
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/requests/" + requestId.coerceAtLeast(1) + "/customer-payment/dispute",
            userId = userId,
            body = body,
        )
        return parseCustomerPayment(s ?: JSONObject()) ?: error("Сервер не вернул состояние оплаты")
    }

    fun parseFreeCourierClipboard(organizationId: Int, userId: Int, clipboardText: String): FoodSellerFreeCourierClipboardParseDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("clipboard_text", clipboardText.trim())
            put("source", "android_clipboard")
        }
        val s = requestJson(
            method = "POST",
            url = "https://delivery-api.example/api/seller/food/courier/free-call/parse-clipboard",
            userId = userId,
            body = body,
        ) ?: JSONObject()
        val parser = s.optJSONObject("parser") ?: JSONObject()
        val parsed = s.optJSONObject("parsed") ?: JSONObject()
        val point = s.optJSONObject("point") ?: JSONObject()
        val warnings = parser.optJSONArray("warnings") ?: JSONArray()
        // The recipient is built only when both the lookup and its nested recipient are present. A
        // lookup with no recipient gives null.
        val lookup = s.optJSONObject("recipient_lookup")
        val r = lookup?.optJSONObject("recipient")
        return FoodSellerFreeCourierClipboardParseDto(
            status = parser.optString("status", "failed").trim().ifBlank { "failed" },
            warnings = buildList {
                // Blank warnings are dropped, and non-string entries are turned into text by
                // optString.
                for (i in 0 until warnings.length()) {
                    val warning = warnings.optString(i, "").trim()
                    if (warning.isNotBlank()) add(warning)
                }
            },
            recipientPhone = optNullableString(parsed, "recipient_phone"),
            recipientName = optNullableString(parsed, "recipient_name"),
            deliveryAddress = optNullableString(parsed, "delivery_address"),
            customerComment = optNullableString(parsed, "customer_comment"),
            orderComment = optNullableString(parsed, "order_comment"),
            scheduledForIso = optNullableString(parsed, "scheduled_for_iso"),
            appendParsedOrderToComment = point.optBoolean("append_parsed_order_to_comment", true),
            recipientLookup = if (lookup == null || r == null) {
                null
            } else {
                // This mapping repeats the one in findOrCreateCourierRecipientByPhone, except that
                // found and created come from the lookup object. A field change has to be made in
                // both places.
                FoodSellerCourierRecipientDto(
                    userId = r.optInt("user_id", 0).takeIf { it > 0 },
                    phone = r.optString("phone", "").trim(),
                    phoneNormalized = r.optString("phone_normalized", "").trim(),
                    name = r.optString("name", "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a").trim().ifBlank { "\u0420\u045f\u0420\u0455\u0420\u00bb\u0421\u0453\u0421\u2021\u0420\u00b0\u0421\u201a\u0420\u00b5\u0420\u00bb\u0421\u040a" },
                    deliveryAddress = optNullableString(r, "delivery_address_base") ?: optNullableString(r, "delivery_address"),
                    deliveryAddressType = DeliveryDetails.addressType(optNullableString(r, "delivery_address_type")),
                    deliveryApartment = optNullableString(r, "delivery_apartment"),
                    deliveryEntrance = optNullableString(r, "delivery_entrance"),
                    deliveryFloor = optNullableString(r, "delivery_floor"),
                    deliveryIntercom = optNullableString(r, "delivery_intercom"),
                    deliveryComment = optNullableString(r, "delivery_comment"),
                    deliveryLat = r.optDouble("delivery_lat").takeIf { !it.isNaN() },
                    deliveryLng = r.optDouble("delivery_lng").takeIf { !it.isNaN() },
                    deliveryZoneId = r.optInt("delivery_zone_id", 0).takeIf { it > 0 },
                    deliveryZoneTitle = optNullableString(r, "delivery_zone_title"),
                    deliveryZoneStatus = r.optString("delivery_zone_status", "unconfirmed"),
                    deliveryZoneSource = optNullableString(r, "delivery_zone_source"),
                    found = lookup.optBoolean("found", false),
                    created = lookup.optBoolean("created", false),
                )
            },
        )
    }

}
