package com.selnenix.vl

import kotlin.ranges.coerceAtLeast
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses JSON into seller food DTOs. A missing key never throws. It becomes a default, and money
 * and token amounts below zero are raised to 0.
 */
object FoodSellerApi {
    /**
     * Int.MIN_VALUE is the "absent" marker, so seller_net_target_amount stays null when the key is
     * missing or negative, while a real 0 is kept.
     */
    private fun parseFinancePreview(raw: JSONObject): FoodSellerFinancePreviewDto {
        // commission_amount falls back to kupol_commission_amount when the first key is absent. A
        // blank or missing mode becomes "client_price".
        return FoodSellerFinancePreviewDto(
            rule = parseFinanceRule(raw.optJSONObject("rule")),
            mode = raw.optString("mode", "client_price").ifBlank { "client_price" },
            client_price = raw.optInt("client_price", 0).coerceAtLeast(0),
            seller_net_target_amount = raw.optInt("seller_net_target_amount", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it >= 0 },
            finance_base_amount = raw.optInt("finance_base_amount", 0).coerceAtLeast(0),
            commission_amount = raw.optInt("commission_amount", raw.optInt("kupol_commission_amount", 0)).coerceAtLeast(0),
            acquiring_amount = raw.optInt("acquiring_amount", 0).coerceAtLeast(0),
            seller_payout_amount = raw.optInt("seller_payout_amount", 0).coerceAtLeast(0),
        )
    }

    private fun parseOrderFinance(raw: JSONObject?): FoodSellerOrderFinanceDto? {
        if (raw == null) return null
        // rule_id is null when absent, zero or negative. Only positive ids survive.
        val ruleId = raw.optInt("rule_id", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE && it > 0 }
        // calculated_at and finance_version stay null rather than empty when absent.
        return FoodSellerOrderFinanceDto(
            rule_id = ruleId,
            finance_base_amount = raw.optInt("finance_base_amount", 0).coerceAtLeast(0),
            commission_amount = raw.optInt("commission_amount", 0).coerceAtLeast(0),
            acquiring_amount = raw.optInt("acquiring_amount", 0).coerceAtLeast(0),
            seller_payout_amount = raw.optInt("seller_payout_amount", 0).coerceAtLeast(0),
            calculated_at = raw.optNullableString("calculated_at"),
            finance_version = raw.optNullableString("finance_version"),
        )
    }

    /**
     * Returns null only when the "money" object itself is missing. A present but empty object
     * yields all-zero amounts.
     */
    private fun parseOrderMoney(raw: JSONObject?): FoodSellerOrderMoneyDto? {
        if (raw == null) return null
        return FoodSellerOrderMoneyDto(
            food_customer_amount = raw.optInt("food_customer_amount", 0).coerceAtLeast(0),
            customer_delivery_amount = raw.optInt("customer_delivery_amount", 0).coerceAtLeast(0),
            seller_delivery_amount = raw.optInt("seller_delivery_amount", 0).coerceAtLeast(0),
            platform_delivery_subsidy_amount = raw.optInt("platform_delivery_subsidy_amount", 0).coerceAtLeast(0),
            customer_total_amount = raw.optInt("customer_total_amount", 0).coerceAtLeast(0),
            delivery_payer_source = raw.optNullableString("delivery_payer_source"),
            platform_commission_amount = raw.optInt("platform_commission_amount", 0).coerceAtLeast(0),
            acquiring_amount = raw.optInt("acquiring_amount", 0).coerceAtLeast(0),
            seller_payout_amount = raw.optInt("seller_payout_amount", 0).coerceAtLeast(0),
        )
    }

    private fun parseJsonStringArray(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        // Malformed text or a non-array value yields an empty list instead of an exception.
        return runCatching {
            JSONArray(raw.trim()).let { arr ->
                buildList {
                    for (index in 0 until arr.length()) {
                        // Entries are trimmed and blank ones dropped, e.g. [" a ", "", "b"] gives
                        // ["a", "b"].
                        val next = arr.optString(index, "").trim()
                        if (next.isNotBlank()) add(next)
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * public_code falls back to the id as text, so id 42 with no code shows "42". Zero ids in
     * delivery_zone_id, courier_request_id and payer_organization_id become null.
     */
    private fun parseOrder(raw: JSONObject): FoodSellerOrderDto = FoodSellerOrderDto(
        id = raw.optInt("id", 0),
        public_code = raw.optString("public_code", "").ifBlank { raw.optInt("id", 0).toString() },
        storefront_id = raw.optInt("storefront_id", 0),
        organization_id = raw.optInt("organization_id", 0),
        customer_user_id = raw.optInt("customer_user_id", 0),
        customer_name = raw.optNullableString("customer_name"),
        customer_phone = raw.optNullableString("customer_phone"),
        customer_avatar_url = raw.optNullableString("customer_avatar_url"),
        status = raw.optString("status", "new").ifBlank { "new" },
        customer_comment = raw.optNullableString("customer_comment"),
        seller_comment = raw.optNullableString("seller_comment"),
        fulfillment_method = raw.optNullableString("fulfillment_method"),
        delivery_zone_id = raw.optInt("delivery_zone_id", 0).takeIf { it > 0 },
        delivery_zone_title = raw.optNullableString("delivery_zone_title"),
        delivery_address = raw.optNullableString("delivery_address"),
        delivery_address_short = raw.optNullableString("delivery_address_short"),
        service_city_timezone = raw.optNullableString("service_city_timezone"),
        scheduled_for = raw.optNullableString("scheduled_for"),
        customer_due_at = raw.optNullableString("customer_due_at"),
        customer_due_at_source = raw.optNullableString("customer_due_at_source"),
        delivery_status = raw.optNullableString("delivery_status"),
        courier_request_id = raw.optInt("courier_request_id", 0)?.takeIf { it > 0 },
        payer_source = raw.optNullableString("payer_source"),
        payer_organization_id = raw.optInt("payer_organization_id", 0)?.takeIf { it > 0 },
        payer_organization_name = raw.optNullableString("payer_organization_name"),
        payment_method = raw.optNullableString("payment_method"),
        payment_status = raw.optNullableString("payment_status"),
        ready_at = raw.optNullableString("ready_at"),
        total_amount = raw.optInt("total_amount", 0),
        items_count = raw.optInt("items_count", 0),
        chat_unread_count = raw.optInt("chat_unread_count", 0).coerceAtLeast(0),
        chat_last_message_at = raw.optNullableString("chat_last_message_at"),
        chat_last_message_preview = raw.optNullableString("chat_last_message_preview"),
        created_at = raw.optNullableString("created_at"),
        money = parseOrderMoney(raw.optJSONObject("money")),
        finance = parseOrderFinance(raw.optJSONObject("finance")),
    )

    private fun parseCustomerPayment(raw: JSONObject?): CourierCustomerPaymentDto? {
        if (raw == null) return null
        // A missing events array gives an empty list, not null.
        val eventsJson = raw.optJSONArray("events")
        return CourierCustomerPaymentDto(
            id = raw.optInt("id", 0),
            expected_method = raw.optNullableString("expected_method"),
            actual_method = raw.optNullableString("actual_method"),
            amount_kopecks = raw.optInt("amount_kopecks", 0).coerceAtLeast(0),
            status = raw.optNullableString("status"),
            collection_failure_comment = raw.optNullableString("collection_failure_comment"),
            collected_at = raw.optNullableString("collected_at"),
            cash_handed_over_at = raw.optNullableString("cash_handed_over_at"),
            cash_received_at = raw.optNullableString("cash_received_at"),
            disputed_at = raw.optNullableString("disputed_at"),
            dispute_comment = raw.optNullableString("dispute_comment"),
            events = buildList {
                if (eventsJson != null) {
                    for (index in 0 until eventsJson.length()) {
                        // Array entries that are not objects are skipped, so indexes in the result
                        // can differ from the source.
                        val next = eventsJson.optJSONObject(index) ?: continue
                        add(
                            CourierCustomerPaymentEventDto(
                                id = next.optInt("id", 0),
                                actor_role = next.optNullableString("actor_role"),
                                event_type = next.optNullableString("event_type"),
                                from_status = next.optNullableString("from_status"),
                                to_status = next.optNullableString("to_status"),
                                actual_method = next.optNullableString("actual_method"),
                                amount_kopecks = next.optInt("amount_kopecks", 0).coerceAtLeast(0),
                                comment = next.optNullableString("comment"),
                                created_at = next.optNullableString("created_at"),
                            )
                        )
                    }
                }
            },
        )
    }

    /**
     * Unlike parseOrder, public_code is only trimmed, with no id fallback. A blank
     * delivery_address becomes "-", and a missing auto-start flag counts as enabled.
     */
    private fun parseCourierRequestListItem(raw: JSONObject): FoodSellerCourierRequestListItemDto =
        FoodSellerCourierRequestListItemDto(
            id = raw.optInt("id", 0),
            public_code = raw.optString("public_code", "").trim(),
            status = raw.optString("status", "new").ifBlank { "new" },
            source_type = raw.optString("source_type", "free_call").trim().ifBlank { "free_call" },
            food_order_id = raw.optInt("food_order_id", 0).takeIf { it > 0 },
            food_order_code = raw.optNullableString("food_order_code"),
            storefront_id = raw.optInt("storefront_id", 0),
            organization_id = raw.optInt("organization_id", 0),
            pickup_point_id = raw.optInt("pickup_point_id", 0),
            pickup_point_title = raw.optNullableString("pickup_point_title"),
            pickup_point_address = raw.optNullableString("pickup_point_address"),
            service_city_timezone = raw.optNullableString("service_city_timezone"),
            delivery_address = raw.optString("delivery_address", "").ifBlank { "-" },
            scheduled_for = raw.optNullableString("scheduled_for"),
            delivery_deadline_at = raw.optNullableString("delivery_deadline_at"),
            delivered_at = raw.optNullableString("delivered_at"),
            pickup_waiting = parsePickupWaiting(raw.optJSONObject("pickup_waiting")),
            payer_source = raw.optNullableString("payer_source"),
            payer_organization_id = raw.optInt("payer_organization_id", 0).takeIf { it > 0 },
            payer_organization_name = raw.optNullableString("payer_organization_name"),
            recipient_name = raw.optNullableString("recipient_name"),
            recipient_phone = raw.optNullableString("recipient_phone"),
            accepted_courier_name = raw.optNullableString("accepted_courier_name"),
            accepted_courier_phone = raw.optNullableString("accepted_courier_phone"),
            accepted_courier_type = raw.optNullableString("accepted_courier_type"),
            accepted_courier_bicycle_model = raw.optNullableString("accepted_courier_bicycle_model"),
            accepted_courier_car_brand = raw.optNullableString("accepted_courier_car_brand"),
            accepted_courier_car_model = raw.optNullableString("accepted_courier_car_model"),
            accepted_courier_car_plate = raw.optNullableString("accepted_courier_car_plate"),
            customer_comment = raw.optNullableString("customer_comment"),
            charged_tokens = raw.optInt("charged_tokens", 0).coerceAtLeast(0),
            refunded_tokens = raw.optInt("refunded_tokens", 0).coerceAtLeast(0),
            net_charged_tokens = raw.optInt("net_charged_tokens", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.coerceAtLeast(0),
            estimated_tokens = if (raw.has("estimated_tokens") && !raw.isNull("estimated_tokens")) {
                // Both an absent key and an explicit JSON null give null. A present negative value
                // becomes 0.
                raw.optInt("estimated_tokens", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.coerceAtLeast(0)
            } else {
                // net_charged_tokens uses the same rule through the sentinel: absent gives null,
                // negative gives 0.
                null
            },
            payment_status = raw.optNullableString("payment_status"),
            customer_payment = parseCustomerPayment(raw.optJSONObject("customer_payment")),
            scheduled_dispatch_starts_at = raw.optNullableString("scheduled_dispatch_starts_at"),
            scheduled_dispatch_auto_start_enabled = raw.optBoolean("scheduled_dispatch_auto_start_enabled", true),
            created_at = raw.optNullableString("created_at"),
            updated_at = raw.optNullableString("updated_at"),
            has_recipient_share_link = raw.optJSONObject("recipient_share_link") != null,
            recipient_opened_at = raw.optJSONObject("recipient_share_link")?.optNullableString("recipient_opened_at"),
            contains_energy_drinks_18_plus = raw.optBoolean("contains_energy_drinks_18_plus", false),
        )

    private fun parseDeliveryShareLink(raw: JSONObject?): DeliveryShareLinkDto? {
        if (raw == null) return null
        // A link without a url is treated as no link at all.
        val url = raw.optNullableString("url") ?: return null
        // sms_text falls back to share_text, then to url. share_text falls back to url, so every
        // text field is non-null.
        return DeliveryShareLinkDto(
            url = url,
            share_text = raw.optNullableString("share_text") ?: url,
            sms_text = raw.optNullableString("sms_text") ?: raw.optNullableString("share_text") ?: url,
        )
    }

    fun createDeliveryShareLink(organizationId: Int, requestId: Int, userId: Int): DeliveryShareLinkDto {
        // Ids below 1 are raised to 1, so the path and body never carry 0 or a negative id.
        val parsed = requestJson(
            "POST",
            "https://service.example/api/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/share-link",
            userId,
            JSONObject().put("organization_id", organizationId.coerceAtLeast(1)),
        )
        // A null response is parsed as an empty object, so a missing body and a body without url
        // both throw the same exception.
        return parseDeliveryShareLink(parsed ?: JSONObject())
            ?: throw IllegalStateException("Сервер не вернул ссылку")
    }

    fun markDeliveryShareSent(organizationId: Int, requestId: Int, userId: Int, channel: String) {
        // The response is not read. The call only reports through whatever requestJson throws.
        requestJson(
            "POST",
            "https://service.example/api/seller/food/courier/requests/${requestId.coerceAtLeast(1)}/share-link/sent",
            userId,
            JSONObject()
                .put("organization_id", organizationId.coerceAtLeast(1))
                .put("channel", channel),
        )
    }

    private fun parsePickupWaiting(raw: JSONObject?): CourierPickupWaitingDto? {
        if (raw == null) return null
        // NaN marks an absent or non-numeric distance. Together with the isFinite check, it leaves
        // arrival_distance_m null instead of NaN or infinity.
        val arrivalDistance = raw.optDouble("arrival_distance_m", Double.NaN)
        // free_minutes is null only when absent, and unlike the token fields a negative value is
        // not clamped.
        return CourierPickupWaitingDto(
            active = raw.optBoolean("active", false),
            started_at = raw.optNullableString("started_at"),
            free_until = raw.optNullableString("free_until"),
            finished_at = raw.optNullableString("finished_at"),
            free_minutes = raw.optInt("free_minutes", Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE },
            paid_enabled = raw.optBoolean("paid_enabled", false),
            paid_tokens_per_minute = raw.optInt("paid_tokens_per_minute", 0).coerceAtLeast(0),
            paid_minutes = raw.optInt("paid_minutes", 0).coerceAtLeast(0),
            charged_tokens = raw.optInt("charged_tokens", 0).coerceAtLeast(0),
            charged_at = raw.optNullableString("charged_at"),
            confirmation_method = raw.optNullableString("confirmation_method"),
            arrival_distance_m = if (arrivalDistance.isFinite()) arrivalDistance else null,
            location_suspicious = raw.optBoolean("location_suspicious", false),
        )
    }

}
