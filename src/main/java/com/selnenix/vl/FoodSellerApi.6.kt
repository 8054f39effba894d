package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject

// Seller-side food order API: order actions, order queries and the order chat.
object FoodSellerApi {
    fun resolveFreeCourierMapLink(organizationId: Int, userId: Int, text: String): FoodSellerMapLinkResolveDto {
        val body = JSONObject().apply {
            // Every id passes through coerceAtLeast(1) before it is sent, so 0 or a negative id is
            // sent as 1.
            put("organization_id", organizationId.coerceAtLeast(1))
            put("text", text.trim())
        }
        val url = "https://seller-api.example/api/seller/food/courier/free-call/resolve-map-link"
        // A null response becomes an empty object, so found is false, lat and lng are null and
        // source is "none".
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        val found = response.optBoolean("found", false)
        // optDouble yields NaN for missing or non-numeric values
        val lat = response.optDouble("lat").takeIf { !it.isNaN() }
        val lng = response.optDouble("lng").takeIf { !it.isNaN() }
        val address = optNullableString(response, "address")
        // A missing or blank source falls back to "none".
        val source = response.optString("source", "none").trim().ifBlank { "none" }
        return FoodSellerMapLinkResolveDto(found, lat, lng, address, source)
    }

    fun fetchOrderById(orderId: Int, organizationId: Int, userId: Int): FoodSellerOrderDetailDto {
        // The organization id goes in the query string here, while the POST calls send it in the
        // body.
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}?organization_id=${organizationId.coerceAtLeast(1)}"
        val response = requestJson("GET", url, userId, null) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun fetchOrderChat(orderId: Int, organizationId: Int, userId: Int): FoodSellerOrderChatDto {
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/chat?organization_id=${organizationId.coerceAtLeast(1)}"
        val response = requestJson("GET", url, userId, null) ?: JSONObject()
        return parseOrderChat(response)
    }

    fun sendOrderChatMessage(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        text: String
    ): CourierRequestChatMessageDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("text", text.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/chat/messages"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        // If the response has no "message" object, an empty one is parsed with fallbackMine =
        // true.
        return parseOrderChatMessage(response.optJSONObject("message") ?: JSONObject(), fallbackMine = true)
    }

    fun markOrderChatRead(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        lastReadMessageId: Int?
    ) {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            // Only a positive id is sent; with null or 0 the body carries just the organization
            // id.
            if (lastReadMessageId != null && lastReadMessageId > 0) {
                put("last_read_message_id", lastReadMessageId)
            }
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/chat/read"
        // The response is discarded; this call returns nothing to the caller.
        requestJson("POST", url, userId, body = body)
    }

    fun retryOrderDispatch(orderId: Int, organizationId: Int, userId: Int): FoodSellerOrderDetailDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/retry-dispatch"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun startOrderDelivery(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        requiredCourierType: String,
        pickupEtaAt: String
    ): FoodSellerOrderDetailDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            // The courier type is trimmed and lowercased before sending.
            put("required_courier_type", requiredCourierType.trim().lowercase())
            put("pickup_eta_at", pickupEtaAt.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/start-delivery"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun confirmOrderPayment(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null
    ): FoodSellerOrderDetailDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            if (!note.isNullOrBlank()) put("note", note.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/confirm-payment"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun acceptOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null,
        expectedStatus: String? = null,
        readyAt: String? = null
    ): FoodSellerOrderDetailDto {
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "accept",
            note = note,
            expectedStatus = expectedStatus,
            readyAt = readyAt
        )
    }

    fun startPreparingOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null
    ): FoodSellerOrderDetailDto {
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "start-preparing",
            note = note
        )
    }

    fun markOrderReady(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        note: String? = null
    ): FoodSellerOrderDetailDto {
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "mark-ready",
            note = note
        )
    }

    fun cancelOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        reason: String? = null,
        expectedStatus: String? = null
    ): FoodSellerOrderDetailDto {
        return runOrderAction(
            orderId = orderId,
            organizationId = organizationId,
            userId = userId,
            action = "cancel",
            reason = reason,
            expectedStatus = expectedStatus
        )
    }

    /**
     * Shared body for the accept, start-preparing, mark-ready and cancel actions. Blank optional
     * fields are left out, and the action string becomes the last path segment.
     */
    private fun runOrderAction(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        action: String,
        note: String? = null,
        reason: String? = null,
        expectedStatus: String? = null,
        readyAt: String? = null
    ): FoodSellerOrderDetailDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            if (!note.isNullOrBlank()) put("note", note.trim())
            if (!reason.isNullOrBlank()) put("reason", reason.trim())
            // The expected status is trimmed and lowercased, like the other status values sent in
            // this file.
            if (!expectedStatus.isNullOrBlank()) put("expected_status", expectedStatus.trim().lowercase())
            if (!readyAt.isNullOrBlank()) put("ready_at", readyAt.trim())
        }
        // The action is put into the path as given, without encoding.
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/$action"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun snoozeIncomingOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        minutes: Int
    ): String? {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            // Minutes are clamped to 1..120 before sending, e.g. 0 becomes 1 and 300 becomes 120.
            put("minutes", minutes.coerceIn(1, 120))
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/incoming/snooze"
        val response = requestJson("POST", url, userId, body = body) ?: JSONObject()
        return optNullableString(response, "snoozed_until")
    }

    fun updateOrderStatus(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        status: String,
        note: String? = null,
        requiredCourierType: String? = null,
        pickupEtaAt: String? = null
    ) {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("status", status.trim().lowercase())
            if (!note.isNullOrBlank()) put("note", note.trim())
            if (!requiredCourierType.isNullOrBlank()) put("required_courier_type", requiredCourierType.trim().lowercase())
            if (!pickupEtaAt.isNullOrBlank()) put("pickup_eta_at", pickupEtaAt.trim())
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}/status"
        // The response is discarded; callers that need the new order state must fetch it
        // separately.
        requestJson("POST", url, userId, body = body)
    }

    fun updateOrder(
        orderId: Int,
        organizationId: Int,
        userId: Int,
        status: String,
        sellerComment: String?,
        readyAt: String?,
        items: List<Pair<Int, Int>>
    ): FoodSellerOrderDetailDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("status", status.trim().lowercase())
            // seller_comment is always sent: a null comment becomes an empty string rather than
            // being left out.
            put("seller_comment", sellerComment?.trim().orEmpty())
            // org.json drops a key when put is given a Kotlin null, so JSONObject.NULL is needed
            // to send ready_at as an explicit null when it is blank.
            if (!readyAt.isNullOrBlank()) put("ready_at", readyAt.trim()) else put("ready_at", JSONObject.NULL)
            val arr = JSONArray()
            // Each pair is (productId, quantity), sent in list order. Duplicate products are not
            // merged, and quantities are not checked. An empty list sends an empty array.
            items.forEach { (productId, quantity) ->
                arr.put(JSONObject().apply {
                    put("product_id", productId)
                    put("quantity", quantity)
                })
            }
            put("items", arr)
        }
        val url = "https://seller-api.example/api/seller/food/orders/${orderId.coerceAtLeast(1)}"
        // This is a PUT to the order itself; status, comment, ready_at and items are always
        // present in the body.
        val response = requestJson("PUT", url, userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }

    fun createManualOrder(
        organizationId: Int,
        storefrontId: Int,
        userId: Int,
        customerPhone: String,
        customerName: String,
        items: List<Pair<Int, Int>>,
        fulfillmentMethod: String,
        paymentMethod: String,
        scheduledFor: String?,
        deliveryAddress: String?,
        deliveryZoneId: Int?,
        comment: String?
    ): FoodSellerOrderDetailDto {
        val body = JSONObject().apply {
            put("organization_id", organizationId.coerceAtLeast(1))
            put("storefront_id", storefrontId.coerceAtLeast(1))
            put("customer_phone", customerPhone.trim())
            put("customer_name", customerName.trim())
            put("fulfillment_method", fulfillmentMethod.trim().lowercase())
            put("payment_method", paymentMethod.trim().lowercase())
            // The blank optional fields are sent as explicit JSON nulls, not omitted.
            if (!scheduledFor.isNullOrBlank()) put("scheduled_for", scheduledFor.trim()) else put("scheduled_for", JSONObject.NULL)
            if (!deliveryAddress.isNullOrBlank()) put("delivery_address", deliveryAddress.trim()) else put("delivery_address", JSONObject.NULL)
            // Unlike the address, a null or non-positive zone id leaves the key out entirely.
            if (deliveryZoneId != null && deliveryZoneId > 0) put("delivery_zone_id", deliveryZoneId)
            if (!comment.isNullOrBlank()) put("comment", comment.trim()) else put("comment", JSONObject.NULL)
            val arr = JSONArray()
            // The items are built the same way as in updateOrder: one object per pair, in list
            // order.
            items.forEach { (productId, quantity) ->
                arr.put(JSONObject().apply {
                    put("product_id", productId)
                    put("quantity", quantity)
                })
            }
            put("items", arr)
        }
        // Creating a manual order has no order id in the path; the storefront id is coerced to at
        // least 1 like the other ids.
        val response = requestJson("POST", "https://seller-api.example/api/seller/food/orders/manual", userId, body = body) ?: JSONObject()
        return parseOrderDetail(response)
    }
}
