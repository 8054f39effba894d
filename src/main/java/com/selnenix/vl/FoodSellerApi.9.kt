package com.selnenix.vl

import org.json.JSONArray
import org.json.JSONObject

object FoodSellerApi {
    /**
     * Builds a track from a response object. request_id falls back to the caller's id, and a
     * missing or blank status becomes "new".
     */
    private fun parseCourierDeliveryTrack(
        obj: JSONObject,
        fallbackRequestId: Int,
    ): FoodSellerCourierDeliveryTrackDto {
        val pointsArray = obj.optJSONArray("points") ?: JSONArray()
        val points = mutableListOf<FoodSellerCourierDeliveryTrackPointDto>()
        for (i in 0 until pointsArray.length()) {
            // Array entries that are not objects are skipped, not failed, so one bad entry keeps
            // the rest of the track.
            val pointObj = pointsArray.optJSONObject(i) ?: continue
            parseCourierDeliveryTrackPoint(pointObj)?.let(points::add)
        }
        // The totals fall back to the number of points that parsed, so skipped entries are not
        // counted. With 5 entries, 2 of them without lat, and no points_total, pointsTotal is 3. A
        // negative total such as -4 is clamped to 0.
        return FoodSellerCourierDeliveryTrackDto(
            requestId = obj.optInt("request_id", fallbackRequestId),
            status = obj.optString("status", "new").ifBlank { "new" },
            isActive = obj.optBoolean("is_active", false),
            trackingStarted = obj.optBoolean("tracking_started", false),
            deliveryStartAt = obj.optNullableString("delivery_start_at"),
            deliveredAt = obj.optNullableString("delivered_at"),
            serviceCityTimezone = obj.optNullableString("service_city_timezone"),
            pickupPointTitle = obj.optNullableString("pickup_point_title"),
            deliveryAddress = obj.optNullableString("delivery_address"),
            startMarker = parseCourierDeliveryTrackMarker(obj.optJSONObject("start_marker")),
            finishMarker = parseCourierDeliveryTrackMarker(obj.optJSONObject("finish_marker")),
            latestPoint = parseCourierDeliveryTrackPoint(obj.optJSONObject("latest_point")),
            points = points,
            pointsTotal = obj.optInt("points_total", points.size).coerceAtLeast(0),
            displayPointsTotal = obj.optInt("display_points_total", points.size).coerceAtLeast(0),
            updatedAt = obj.optNullableString("updated_at"),
        )
    }

    private fun parseCourierDeliveryTrackPoint(obj: JSONObject?): FoodSellerCourierDeliveryTrackPointDto? {
        if (obj == null) return null
        // NaN is the default so that a missing or non-numeric coordinate fails the finite check
        // below. A real 0.0 would look like a valid point.
        val lat = obj.optDouble("lat", Double.NaN)
        val lng = obj.optDouble("lng", Double.NaN)
        // The whole point is dropped when either coordinate is missing, NaN or infinite. Accuracy
        // and speed are optional and only become null.
        if (!lat.isFinite() || !lng.isFinite()) return null
        return FoodSellerCourierDeliveryTrackPointDto(
            lat = lat,
            lng = lng,
            recordedAt = obj.optNullableString("recorded_at"),
            accuracyMeters = obj.optDouble("accuracy_m", Double.NaN).takeIf { it.isFinite() },
            speedMetersPerSecond = obj.optDouble("speed_mps", Double.NaN).takeIf { it.isFinite() },
        )
    }

    /**
     * Same coordinate rule as track points: no finite lat and lng means no marker. A blank label
     * is replaced with a fixed default.
     */
    private fun parseCourierDeliveryTrackMarker(obj: JSONObject?): FoodSellerCourierDeliveryTrackMarkerDto? {
        if (obj == null) return null
        val lat = obj.optDouble("lat", Double.NaN)
        val lng = obj.optDouble("lng", Double.NaN)
        if (!lat.isFinite() || !lng.isFinite()) return null
        return FoodSellerCourierDeliveryTrackMarkerDto(
            label = obj.optString("label", "").ifBlank { "\u0420\u045a\u0420\u00b0\u0421\u0402\u0420\u0454\u0420\u00b5\u0421\u0402" },
            lat = lat,
            lng = lng,
            eventAt = obj.optNullableString("event_at"),
        )
    }

    private fun parseOrderDetail(obj: JSONObject): FoodSellerOrderDetailDto {
        val itemsArray = obj.optJSONArray("items") ?: JSONArray()
        val eventsArray = obj.optJSONArray("events") ?: JSONArray()

        val items = mutableListOf<FoodSellerOrderItemDto>()
        for (i in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(i) ?: continue
            // Prices and totals are read as integer minor units and are not checked against
            // quantity. A missing value becomes 0.
            items.add(
                FoodSellerOrderItemDto(
                    id = item.optInt("id", 0),
                    productId = item.optInt("product_id", 0).takeIf { it > 0 },
                    productName = item.optString("product_name", "").ifBlank { "\u0420\u045e\u0420\u0455\u0420\u0406\u0420\u00b0\u0421\u0402" },
                    unitPriceMinor = item.optInt("unit_price", 0),
                    quantity = item.optInt("quantity", 0),
                    lineTotalMinor = item.optInt("line_total", 0),
                )
            )
        }

        val events = mutableListOf<FoodSellerOrderEventDto>()
        for (i in 0 until eventsArray.length()) {
            val event = eventsArray.optJSONObject(i) ?: continue
            events.add(
                FoodSellerOrderEventDto(
                    id = event.optInt("id", 0),
                    fromStatus = event.optNullableString("from_status"),
                    toStatus = event.optString("to_status", "").ifBlank { "new" },
                    actorUserId = event.optInt("actor_user_id", 0).takeIf { it > 0 },
                    actorUserName = event.optNullableString("actor_user_name"),
                    note = event.optNullableString("note"),
                    createdAt = event.optNullableString("created_at"),
                )
            )
        }

        // The ids use 0 for "absent". Optional references go through takeIf { it > 0 } and become
        // null. A blank public_code falls back to the numeric id, so id 42 gives "42".
        return FoodSellerOrderDetailDto(
            id = obj.optInt("id", 0),
            publicCode = obj.optString("public_code", "").ifBlank { obj.optInt("id", 0).toString() },
            storefrontId = obj.optInt("storefront_id", 0),
            organizationId = obj.optInt("organization_id", 0),
            customerUserId = obj.optInt("customer_user_id", 0),
            customerName = obj.optNullableString("customer_name"),
            customerPhone = obj.optNullableString("customer_phone"),
            customerAvatarUrl = obj.optNullableString("customer_avatar_url"),
            status = obj.optString("status", "new").ifBlank { "new" },
            customerComment = obj.optNullableString("customer_comment"),
            sellerComment = obj.optNullableString("seller_comment"),
            fulfillmentMethod = obj.optNullableString("fulfillment_method"),
            deliveryZoneId = obj.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryZoneTitle = obj.optNullableString("delivery_zone_title"),
            deliveryAddress = obj.optNullableString("delivery_address"),
            deliveryAddressShort = obj.optNullableString("delivery_address_short"),
            serviceCityTimezone = obj.optNullableString("service_city_timezone"),
            scheduledFor = obj.optNullableString("scheduled_for"),
            customerDueAt = obj.optNullableString("customer_due_at"),
            customerDueAtSource = obj.optNullableString("customer_due_at_source"),
            deliveryStatus = obj.optNullableString("delivery_status"),
            courierRequestId = obj.optInt("courier_request_id", 0).takeIf { it > 0 },
            payerSource = obj.optNullableString("payer_source"),
            payerOrganizationId = obj.optInt("payer_organization_id", 0).takeIf { it > 0 },
            payerOrganizationName = obj.optNullableString("payer_organization_name"),
            paymentMethod = obj.optNullableString("payment_method"),
            paymentStatus = obj.optNullableString("payment_status"),
            readyAt = obj.optNullableString("ready_at"),
            totalAmountMinor = obj.optInt("total_amount", 0),
            itemsCount = obj.optInt("items_count", 0),
            chatUnreadCount = obj.optInt("chat_unread_count", 0).coerceAtLeast(0),
            chatLastMessageAt = obj.optNullableString("chat_last_message_at"),
            chatLastMessagePreview = obj.optNullableString("chat_last_message_preview"),
            createdAt = obj.optNullableString("created_at"),
            items = items,
            events = events,
            money = parseOrderMoney(obj.optJSONObject("money")),
            finance = parseOrderFinance(obj.optJSONObject("finance")),
        )
    }

    private fun parseOrderChat(obj: JSONObject): FoodSellerOrderChatDto {
        val messagesArray = obj.optJSONArray("messages")
        val messages = mutableListOf<CourierRequestChatMessageDto>()
        if (messagesArray != null) {
            for (i in 0 until messagesArray.length()) {
                val item = messagesArray.optJSONObject(i) ?: continue
                messages.add(parseOrderChatMessage(item))
            }
        }
        return FoodSellerOrderChatDto(
            chatId = obj.optInt("chat_id", 0),
            orderId = obj.optInt("order_id", 0),
            publicCode = obj.optString("public_code", "").ifBlank { obj.optInt("order_id", 0).toString() },
            orderStatus = obj.optString("order_status", "").ifBlank { "new" },
            actorRole = obj.optString("actor_role", "").ifBlank { "seller" },
            counterpartName = obj.optNullableString("counterpart_name"),
            isReadOnly = obj.optBoolean("is_read_only", false),
            canSend = obj.optBoolean("can_send", true),
            lastReadMessageId = obj.optInt("last_read_message_id", 0).takeIf { it > 0 },
            unreadCount = obj.optInt("unread_count", 0).coerceAtLeast(0),
            lastMessageId = obj.optInt("last_message_id", 0).takeIf { it > 0 },
            messages = messages,
        )
    }

    private fun parseOrderChatMessage(obj: JSONObject, fallbackMine: Boolean = false): CourierRequestChatMessageDto {
        return CourierRequestChatMessageDto(
            id = obj.optInt("id", 0),
            senderUserId = obj.optInt("sender_user_id", 0),
            senderRole = obj.optString("sender_role", "").ifBlank { "seller" },
            messageType = obj.optString("message_type", "").ifBlank { "text" },
            text = obj.optString("text", "").trim(),
            isMine = if (obj.has("is_mine")) obj.optBoolean("is_mine", false) else fallbackMine,
            createdAt = obj.optNullableString("created_at"),
        )
    }

    /**
     * Reads an optional string field. The value is trimmed, and a blank value or the text "null"
     * in any letter case becomes Kotlin null. optString can return a JSON null as the word "null",
     * so without this check it would reach the DTOs as real text.
     */
    private fun JSONObject.optNullableString(key: String): String? {
        val value = optString(key, "").trim()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) {
            return null
        }
        return value
    }

    private fun parseNewsList(items: JSONArray?): List<FoodSellerNewsItemDto> {
        val out = mutableListOf<FoodSellerNewsItemDto>()
        // A missing array gives an empty list, not an error.
        if (items == null) return out
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            out.add(parseNews(item))
        }
        return out
    }

    private fun parseNews(obj: JSONObject): FoodSellerNewsItemDto {
        return FoodSellerNewsItemDto(
            id = obj.optInt("id", 0),
            title = obj.optString("title", "").ifBlank { "\u0420\u00a7\u0421\u201a\u0420\u0455 \u0420\u0405\u0420\u0455\u0420\u0406\u0420\u0455\u0420\u0456\u0420\u0455" },
            body = obj.optString("body", ""),
            preview = obj.optString("preview", "").ifBlank { obj.optString("body", "") },
            imageUrl = obj.optNullableString("image_url"),
            isRead = obj.optBoolean("is_read", false),
            readAt = obj.optNullableString("read_at"),
            publishedAt = obj.optNullableString("published_at"),
            createdAt = obj.optNullableString("created_at"),
            organizationId = obj.optInt("organization_id", 0),
            storefrontId = obj.optInt("storefront_id", 0),
            pointId = obj.optInt("point_id", 0),
        )
    }

}
