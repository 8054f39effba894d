/*
 * Wraps the food and market mobile HTTP endpoints as blocking calls that send JSON bodies and turn
 * JSON replies into DTOs. Each public method builds a URL and an optional body, passes them to
 * requestJson, and hands the returned JSONObject to a matching parse helper. requestJson adds
 * fixed app headers, an optional x-user-id and whatever token and cookie are held in signedAuth,
 * so setAuthCredentials or syncSignedAuth has to run first for a call to carry credentials.
 * Non-2xx replies raise FoodMobileApiHttpException, while the parsers fill missing, null or
 * out-of-range fields with defaults instead of failing.
 */
package com.selnenix.vl

import com.selnenix.vl.auth.AuthRepository
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * A singleton whose only mutable state is signedAuth; every other method works from its arguments
 * and the server reply, and each network call blocks the calling thread until it finishes, fails
 * or times out.
 */
object FoodMobileApi {
    /**
     * Storefront lists, bundles, orders, coupons, delivery quotes and chat go to this base; only
     * fetchProducts uses MARKET_BASE_URL.
     */
    private const val BASE_URL = "https://service.example/api/mobile/food"
    private const val MARKET_BASE_URL = "https://service.example/api/market"
    private const val MOBILE_CAPABILITIES_HEADER_NAME = "X-Selnenix-Mobile-Capabilities"
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"
    /**
     * Applied separately as the connect timeout and the read timeout, so one request can wait up
     * to this long in each phase.
     */
    private const val NETWORK_TIMEOUT_MS = 8000

    /**
     * Credentials attached by requestJson: a non-blank bearerToken becomes an Authorization Bearer
     * header and a non-blank sessionCookie becomes the Cookie header; a null field adds no header.
     */
    data class SignedAuth(
        val bearerToken: String? = null,
        val sessionCookie: String? = null,
    )

    @Volatile
    private var signedAuth: SignedAuth = SignedAuth()

    /**
     * Trims both values and turns blank ones into null, so passing "" or "  " clears that
     * credential. Example: ("  abc ", "") stores bearerToken "abc" and no cookie.
     */
    fun setAuthCredentials(accessToken: String?, sessionCookie: String?) {
        signedAuth = SignedAuth(
            bearerToken = accessToken?.trim()?.takeIf { it.isNotBlank() },
            sessionCookie = sessionCookie?.trim()?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Rebuilds the credentials from the repository, stores them for all later requests and returns
     * the same instance so the caller can see what will be sent. A blank or missing access token
     * yields a null bearerToken.
     */
    fun syncSignedAuth(authRepository: AuthRepository): SignedAuth {
        val bearerToken = authRepository.getAccessToken()?.trim()?.takeIf { it.isNotBlank() }
        val sessionCookie = resolveWebSessionCookie(authRepository)
        return SignedAuth(
            bearerToken = bearerToken,
            sessionCookie = sessionCookie,
        ).also { signedAuth = it }
    }

    /**
     * Fetches one page of storefronts without a user id and parses each entry with
     * parseStorefront.
     */
    fun fetchStorefronts(limit: Int = 50, offset: Int = 0): List<FoodStorefrontDto> {
        // Keeps the page size within 1..100 and the offset non-negative; for example limit 500 and
        // offset -3 are sent as limit=100&offset=0.
        val safeLimit = limit.coerceIn(1, 100)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/storefronts?limit=$safeLimit&offset=$safeOffset",
            userId = null,
            body = null,
        )
        // requestJson wraps a bare array reply under "items", so this reads both an object with an
        // items array and a top-level array; a reply with neither yields an empty list.
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList(items.length()) {
            for (index in 0 until items.length()) {
                // Non-object entries such as nulls or numbers are skipped rather than failing the
                // whole page.
                val item = items.optJSONObject(index) ?: continue
                add(parseStorefront(item))
            }
        }
    }

    /**
     * A non-positive id is sent as 1 because of coerceAtLeast; the reply object itself is parsed,
     * not an items wrapper.
     */
    fun fetchStorefrontById(storefrontId: Int): FoodStorefrontDto {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/storefronts/${storefrontId.coerceAtLeast(1)}",
            userId = null,
            body = null,
        )
        return parseStorefront(json)
    }

    /**
     * Reads products from the market base, not the food base, and asks only for the first page of
     * up to 100; entries beyond that page are never requested. Each object entry goes through
     * parseProduct.
     */
    fun fetchProducts(storefrontId: Int): List<FoodPublicProductDto> {
        val json = requestJson(
            method = "GET",
            url = "$MARKET_BASE_URL/storefronts/${storefrontId.coerceAtLeast(1)}/products?limit=100&offset=0",
            userId = null,
            body = null,
        )
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList(items.length()) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                add(parseProduct(item))
            }
        }
    }

    /**
     * Lists the bundles of one storefront; each entry is parsed exactly like fetchBundle's reply,
     * including nested groups and their products.
     */
    fun fetchBundles(storefrontId: Int): List<FoodPublicBundleDto> {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/storefronts/${storefrontId.coerceAtLeast(1)}/bundles",
            userId = null,
            body = null,
        )
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList(items.length()) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                add(parseBundle(item))
            }
        }
    }

    /**
     * Fetches a single bundle without a user id and parses the whole reply object with
     * parseBundle.
     */
    fun fetchBundle(bundleId: Int): FoodPublicBundleDto {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/bundles/${bundleId.coerceAtLeast(1)}",
            userId = null,
            body = null,
        )
        return parseBundle(json)
    }

    /**
     * Asks the server to price a bundle for the given selections. No user id is sent, so only the
     * credentials in signedAuth go with the request.
     */
    fun quoteBundle(storefrontId: Int, bundleId: Int, selections: List<FoodBundleSelectionDto>): FoodBundleQuoteDto {
        val body = JSONObject().apply {
            put("storefront_id", storefrontId)
            put("bundle_id", bundleId)
            put("selections", bundleSelectionsJson(selections))
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/bundles/quote",
            userId = null,
            body = body,
        )
        // The selections in the result are the caller's own list echoed back, not parsed from the
        // reply; any amount missing from the reply reads as 0 through optInt.
        return FoodBundleQuoteDto(
            finalAmount = json.optInt("final_amount"),
            regularAmount = json.optInt("regular_bundle_amount"),
            modifierAmount = json.optInt("modifier_amount"),
            selections = selections,
        )
    }

    /**
     * Places an order for the given user. Product lines and bundle lines are filtered and
     * normalized locally, optional fields are added only when they carry a usable value, and the
     * server reply is parsed by parseOrder. Dropped entries are not reported to the caller.
     */
    fun createOrder(
        userId: Int,
        storefrontId: Int,
        lines: List<FoodOrderLineInput>,
        comment: String?,
        fulfillmentMethod: String,
        paymentMethod: String?,
        deliveryZoneId: Int?,
        deliveryAddress: String?,
        scheduledFor: String?,
        idempotencyKey: String = UUID.randomUUID().toString(),
        couponCode: String? = null,
        bundleLines: List<FoodBundleCartLine> = emptyList(),
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        deliveryToDoor: Boolean = false,
        expectedCustomerTotalAmount: Int? = null,
    ): FoodCustomerOrderDto {
        // Lines with a non-positive productId or quantity are left out, so the items array can be
        // shorter than the caller's list, or empty.
        val payloadItems = JSONArray().apply {
            lines.forEach { line ->
                if (line.productId <= 0 || line.quantity <= 0) return@forEach
                put(JSONObject().apply {
                    put("product_id", line.productId)
                    put("quantity", line.quantity)
                    // variant_id is written only for a positive id, so null, 0 and negatives all
                    // mean no variant.
                    line.variantId?.takeIf { it > 0 }?.let { put("variant_id", it) }
                    if (line.modifierOptionIds.isNotEmpty()) {
                        // Modifier ids are deduplicated and sorted before sending; for example [5,
                        // 3, 5] is sent as [3, 5]. An empty list omits the key entirely.
                        put("modifier_option_ids", JSONArray(line.modifierOptionIds.distinct().sorted()))
                    }
                })
            }
        }
        val body = JSONObject().apply {
            put("storefront_id", storefrontId.coerceAtLeast(1))
            put("items", payloadItems)
            put("bundles", JSONArray().apply {
                // Bundle lines with quantity 0 or less are dropped; each remaining one carries the
                // unit price the client expects plus its selections in the same shape quoteBundle
                // sends.
                bundleLines.filter { it.quantity > 0 }.forEach { line ->
                    put(JSONObject().apply {
                        put("bundle_id", line.bundleId)
                        put("quantity", line.quantity)
                        put("expected_unit_price", line.unitPrice)
                        put("selections", bundleSelectionsJson(line.selections))
                    })
                }
            })
            comment?.trim()?.takeIf { it.isNotBlank() }?.let { put("comment", it) }
            // Always sent, trimmed and lowercased, even when blank; payment_method below is
            // lowercased too but omitted when blank.
            put("fulfillment_method", fulfillmentMethod.trim().lowercase())
            paymentMethod?.trim()?.takeIf { it.isNotBlank() }?.let { put("payment_method", it.lowercase()) }
            // The default key is a fresh random UUID on each call, so two calls share a key only
            // when the caller passes the same value; keys longer than 191 characters are cut to
            // their first 191.
            idempotencyKey.trim().takeIf { it.isNotBlank() }?.let { put("idempotency_key", it.take(191)) }
            deliveryZoneId?.takeIf { it > 0 }?.let { put("delivery_zone_id", it) }
            deliveryAddress?.trim()?.takeIf { it.isNotBlank() }?.let { put("delivery_address", it) }
            // NaN and infinite coordinates are left out, since JSON numbers cannot hold them; each
            // coordinate is checked on its own, so one can be sent without the other.
            deliveryLat?.takeIf { it.isFinite() }?.let { put("delivery_lat", it) }
            deliveryLng?.takeIf { it.isFinite() }?.let { put("delivery_lng", it) }
            if (deliveryToDoor) put("delivery_to_door", true)
            // A negative expected total is treated as absent; 0 is still sent.
            expectedCustomerTotalAmount?.takeIf { it >= 0 }?.let { put("expected_customer_total_amount", it) }
            scheduledFor?.trim()?.takeIf { it.isNotBlank() }?.let { put("scheduled_for", it) }
            // Coupon codes are trimmed, uppercased and cut to 40 characters, matching
            // validateCoupon; " save10 " becomes "SAVE10".
            couponCode?.trim()?.takeIf { it.isNotBlank() }?.let { put("coupon_code", it.uppercase().take(40)) }
        }
        // userId is passed as is; requestJson adds the x-user-id header only when it is positive.
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/orders",
            userId = userId,
            body = body,
        )
        return parseOrder(json)
    }

    /**
     * Loads one order for the user; a non-positive order id is sent as 1, and the reply goes
     * through the same parseOrder used by createOrder and cancelOrder.
     */
    fun fetchOrderById(userId: Int, orderId: Int): FoodCustomerOrderDto {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/orders/${orderId.coerceAtLeast(1)}",
            userId = userId,
            body = null,
        )
        return parseOrder(json)
    }

    /**
     * Checks a coupon against a prospective cart without placing an order and returns the server's
     * discount figures.
     */
    fun validateCoupon(
        userId: Int,
        storefrontId: Int,
        code: String,
        lines: List<FoodOrderLineInput>,
        bundleLines: List<FoodBundleCartLine> = emptyList(),
    ): FoodCouponQuoteDto {
        // Items with a non-positive product id or quantity are skipped; the fields of each
        // remaining item come from line.apiFields().
        val payloadItems = JSONArray().apply {
            lines.forEach { line ->
                if (line.productId <= 0 || line.quantity <= 0) return@forEach
                put(JSONObject(line.apiFields()))
            }
        }
        val body = JSONObject().apply {
            put("storefront_id", storefrontId.coerceAtLeast(1))
            // Same normalization as createOrder, so a code checked here is sent in the same form
            // when ordering; the key is written even when the code is blank.
            put("code", code.trim().uppercase().take(40))
            put("items", payloadItems)
            // Bundle lines use the same object shape as in createOrder, including
            // expected_unit_price and the serialized selections.
            put("bundles", JSONArray().apply {
                bundleLines.forEach { line ->
                    put(JSONObject().apply {
                        put("bundle_id", line.bundleId)
                        put("quantity", line.quantity)
                        put("expected_unit_price", line.unitPrice)
                        put("selections", bundleSelectionsJson(line.selections))
                    })
                }
            })
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/coupons/validate",
            userId = userId.takeIf { it > 0 },
            body = body,
        )
        // Every amount is clamped at 0 and text fields are trimmed; a reply missing a field yields
        // "" or 0 for it.
        return FoodCouponQuoteDto(
            code = json.optString("code").trim(),
            name = json.optString("name").trim(),
            discountAmount = json.optInt("discount_amount").coerceAtLeast(0),
            eligibleSubtotal = json.optInt("eligible_subtotal").coerceAtLeast(0),
            goodsSubtotal = json.optInt("goods_subtotal").coerceAtLeast(0),
            finalGoodsTotal = json.optInt("final_goods_total").coerceAtLeast(0),
        )
    }

    /**
     * Prices delivery for a goods amount and fulfillment method; optional inputs are included
     * under the same rules as in createOrder, and the reply is mapped field by field with
     * defaults.
     */
    fun quoteDelivery(
        userId: Int,
        storefrontId: Int,
        goodsAmount: Int,
        fulfillmentMethod: String,
        deliveryZoneId: Int?,
        deliveryLat: Double? = null,
        deliveryLng: Double? = null,
        deliveryToDoor: Boolean = false,
        scheduledFor: String? = null,
    ): FoodDeliveryQuoteDto {
        val body = JSONObject().apply {
            put("storefront_id", storefrontId.coerceAtLeast(1))
            // Negative goods amounts are sent as 0, the same clamped value echoed in the result.
            put("goods_amount", goodsAmount.coerceAtLeast(0))
            put("fulfillment_method", fulfillmentMethod.trim().lowercase())
            deliveryZoneId?.takeIf { it > 0 }?.let { put("delivery_zone_id", it) }
            deliveryLat?.takeIf { it.isFinite() }?.let { put("delivery_lat", it) }
            deliveryLng?.takeIf { it.isFinite() }?.let { put("delivery_lng", it) }
            if (deliveryToDoor) put("delivery_to_door", true)
            scheduledFor?.trim()?.takeIf { it.isNotBlank() }?.let { put("scheduled_for", it) }
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/delivery/quote",
            userId = userId.takeIf { it > 0 },
            body = body,
        )
        // The door-delivery block is optional; without it both door flags are false and the
        // surcharge is 0. deliveryBaseAmount falls back to delivery_fee_amount, so a reply holding
        // only delivery_fee_amount 200 gives base 200 and fee 200. deliveryAvailable defaults to
        // true, the pricing mode to "zone_price", the payer source to "organization", and the zone
        // id and free-delivery threshold become null unless positive.
        val door = json.optJSONObject("delivery_to_door")
        // `goodsAmount` echoes the clamped request value. When the response has no
        // `customer_total_amount`, the customer total falls back to the goods amount.
        return FoodDeliveryQuoteDto(
            goodsAmount = goodsAmount.coerceAtLeast(0),
            deliveryZoneId = json.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryAvailable = json.optBoolean("delivery_available", true),
            deliveryBaseAmount = json.optInt("delivery_base_amount", json.optInt("delivery_fee_amount", 0)).coerceAtLeast(0),
            deliveryFeeAmount = json.optInt("delivery_fee_amount", 0).coerceAtLeast(0),
            doorDeliveryAvailable = door?.optBoolean("available", false) ?: false,
            doorDeliverySelected = door?.optBoolean("selected", false) ?: false,
            doorDeliverySurchargeAmount = (door?.optInt("surcharge_amount", 0) ?: 0).coerceAtLeast(0),
            customerDeliveryAmount = json.optInt("customer_delivery_amount", 0).coerceAtLeast(0),
            sellerDeliveryAmount = json.optInt("seller_delivery_amount", 0).coerceAtLeast(0),
            customerTotalAmount = json.optInt("customer_total_amount", goodsAmount).coerceAtLeast(0),
            customerDeliveryPricingMode = json.optString("customer_delivery_pricing_mode", "zone_price"),
            freeDeliveryFromAmount = json.optInt("free_delivery_from_amount", 0).takeIf { it > 0 },
            qualifiesForFreeDelivery = json.optBoolean("qualifies_for_free_delivery", false),
            remainingForFreeDelivery = json.optInt("remaining_for_free_delivery", 0).coerceAtLeast(0),
            deliveryPayerSource = json.optString("delivery_payer_source", "organization"),
        )
    }

    /**
     * Cancels an order; with no usable reason the body is an empty JSON object, which is still
     * written because a non-null body is passed.
     */
    fun cancelOrder(userId: Int, orderId: Int, reason: String? = null): FoodCustomerOrderDto {
        val body = JSONObject().apply {
            reason?.trim()?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/orders/${orderId.coerceAtLeast(1)}/cancel",
            userId = userId,
            body = body,
        )
        return parseOrder(json)
    }

    /**
     * Lists the user's order summaries with a normalized status filter and paging.
     */
    fun fetchOrders(
        userId: Int,
        status: String = "all",
        limit: Int = 100,
        offset: Int = 0,
    ): List<FoodCustomerOrderSummaryDto> {
        // Trims and lowercases the status, so " NEW " is sent as "new"; a blank status becomes
        // "all".
        val safeStatus = status.trim().lowercase().ifBlank { "all" }
        // Allows pages of up to 200 here, while storefront lists stop at 100; limit 0 becomes 1.
        val safeLimit = limit.coerceIn(1, 200)
        val safeOffset = offset.coerceAtLeast(0)
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/orders?status=$safeStatus&limit=$safeLimit&offset=$safeOffset",
            userId = userId,
            body = null,
        )
        val items = json.optJSONArray("items") ?: JSONArray()
        return buildList(items.length()) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                add(parseOrderSummary(item))
            }
        }
    }

    /**
     * Loads the whole chat for one order; a non-positive order id is sent as 1.
     */
    fun fetchOrderChat(userId: Int, orderId: Int): FoodOrderChatDto {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/orders/${orderId.coerceAtLeast(1)}/chat",
            userId = userId,
            body = null,
        )
        return parseOrderChat(json)
    }

    /**
     * Posts a chat message with trimmed text, which is sent even when empty, and parses the
     * "message" object from the reply.
     */
    @Throws(JSONException::class)
    fun sendOrderChatMessage(userId: Int, orderId: Int, text: String): CourierRequestChatMessageDto {
        val body = JSONObject().apply {
            put("text", text.trim())
        }
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/orders/${orderId.coerceAtLeast(1)}/chat/messages",
            userId = userId,
            body = body,
        )
        // If the reply lacks "message", an empty object is parsed, giving id 0 and empty text;
        // fallbackMine=true makes the message count as the sender's own whenever is_mine is
        // absent.
        return parseOrderChatMessage(json.optJSONObject("message") ?: JSONObject(), fallbackMine = true)
    }

    /**
     * Marks the chat read up to a message id; the reply is discarded, so only a failure, as an
     * exception, reaches the caller.
     */
    @Throws(JSONException::class)
    fun markOrderChatRead(userId: Int, orderId: Int, lastReadMessageId: Int?) {
        val body = JSONObject().apply {
            // Without a positive id the body is sent as an empty object.
            lastReadMessageId?.takeIf { it > 0 }?.let { put("last_read_message_id", it) }
        }
        requestJson(
            method = "POST",
            url = "$BASE_URL/orders/${orderId.coerceAtLeast(1)}/chat/read",
            userId = userId,
            body = body,
        )
    }

    /**
     * Maps a storefront object to its DTO, filling absent fields with defaults instead of failing.
     */
    private fun parseStorefront(obj: JSONObject): FoodStorefrontDto {
        val hours = obj.optJSONArray("working_hours") ?: JSONArray()
        // The title falls back to a fixed label followed by the id. A description that is absent
        // or JSON null becomes null before optNonBlank reads it. Payment methods go through
        // parseStringArray. The pricing mode falls back to "always_free" when seller_pays_delivery
        // is true and "zone_price" otherwise, and the offline pickup limit defaults to 3000 and is
        // kept at least 1.
        return FoodStorefrontDto(
            id = obj.optInt("id", 0),
            organizationId = obj.optInt("organization_id", 0),
            pickupPointId = obj.optInt("pickup_point_id", 0).takeIf { it > 0 },
            title = obj.optNonBlank("title") ?: "Витрина #${obj.optInt("id", 0)}",
            description = if (obj.isNull("description")) null else obj.optNonBlank("description"),
            logoUrl = obj.optNonBlank("logo_url"),
            ordersEnabled = obj.optBoolean("orders_enabled", true),
            isOpen = obj.optBoolean("is_open", false),
            isCurrentlyOpen = obj.optBoolean("is_currently_open", false),
            supportsDelivery = obj.optBoolean("supports_delivery", true),
            supportsPickup = obj.optBoolean("supports_pickup", true),
            availablePaymentMethods = parseStringArray(obj.optJSONArray("available_payment_methods")),
            sellerPaysDelivery = obj.optBoolean("seller_pays_delivery", false),
            customerDeliveryPricingMode = obj.optNonBlank("customer_delivery_pricing_mode")
                ?: if (obj.optBoolean("seller_pays_delivery", false)) "always_free" else "zone_price",
            freeDeliveryFromAmount = obj.optInt("free_delivery_from_amount", 0).takeIf { it > 0 },
            pickupPaymentOfflineLimit = obj.optInt("pickup_payment_offline_limit", 3000).coerceAtLeast(1),
            minEtaMinutes = obj.optInt("min_eta_minutes", 0),
            maxEtaMinutes = obj.optInt("max_eta_minutes", 0),
            workingHours = buildList(hours.length()) {
                // Non-object entries are skipped; a day without is_closed counts as closed, and
                // blank open or close times become null.
                for (index in 0 until hours.length()) {
                    val item = hours.optJSONObject(index) ?: continue
                    add(
                        FoodWorkingHoursDto(
                            dayOfWeek = item.optInt("day_of_week", 0),
                            isClosed = item.optBoolean("is_closed", true),
                            openTime = item.optNonBlank("open_time"),
                            closeTime = item.optNonBlank("close_time"),
                        )
                    )
                }
            },
        )
    }

    /**
     * Maps a product object, including the optional promotion, nutrition values, extra images and
     * advanced configuration.
     */
    private fun parseProduct(obj: JSONObject): FoodPublicProductDto {
        // A promotion is built only when the key holds an object; its missing fields read as 0, ""
        // or, for discount_value, NaN from optDouble.
        val promotion = obj.optJSONObject("promotion")?.let {
            FoodPromotionDto(
                id = it.optInt("id"),
                name = it.optString("name"),
                discountType = it.optString("discount_type"),
                discountValue = it.optDouble("discount_value"),
            )
        }
        // regularPrice and displayPrice both fall back to price, so a product with only price 300
        // has all three at 300. oldPrice is kept only when present and positive. Nutrition values
        // pass through optNonNegativeDouble, and availability and sellability default to available
        // and true.
        return FoodPublicProductDto(
            id = obj.optInt("id", 0),
            categoryId = obj.optInt("category_id", 0),
            categoryName = obj.optNonBlank("category_name"),
            subcategoryId = obj.optInt("subcategory_id", 0).takeIf { it > 0 },
            subcategoryName = obj.optNonBlank("subcategory_name"),
            name = obj.optNonBlank("name") ?: "Товар #${obj.optInt("id", 0)}",
            description = if (obj.isNull("description")) null else obj.optNonBlank("description"),
            imageUrl = obj.optNonBlank("image_url"),
            price = obj.optInt("price", 0),
            regularPrice = obj.optInt("regular_price", obj.optInt("price", 0)),
            oldPrice = if (!obj.isNull("old_price")) obj.optInt("old_price", 0).takeIf { it > 0 } else null,
            promotion = promotion,
            ingredients = if (obj.isNull("ingredients")) null else obj.optNonBlank("ingredients"),
            calories = obj.optNonNegativeDouble("calories"),
            proteins = obj.optNonNegativeDouble("proteins"),
            fats = obj.optNonNegativeDouble("fats"),
            carbs = obj.optNonNegativeDouble("carbs"),
            extraImages = parseExtraImages(obj.opt("extra_images")),
            displayPrice = obj.optInt("display_price", obj.optInt("price", 0)),
            priceFrom = obj.optBoolean("price_from", false),
            availabilityStatus = obj.optString("availability_status", "available"),
            isAvailable = obj.optBoolean("is_available", true),
            isSellable = obj.optBoolean("is_sellable", true),
            unavailableUntil = obj.optNonBlank("unavailable_until"),
            isAdvanced = obj.optBoolean("is_advanced", false),
            advancedConfiguration = obj.optJSONObject("advanced_configuration")?.let(::parseAdvancedConfiguration),
        )
    }

    /**
     * Maps a bundle with its groups, each group's items and each item's embedded product, then the
     * default selections.
     */
    private fun parseBundle(obj: JSONObject): FoodPublicBundleDto {
        val groups = buildList {
            val groupArray = obj.optJSONArray("groups") ?: JSONArray()
            for (index in 0 until groupArray.length()) {
                val group = groupArray.optJSONObject(index) ?: continue
                val items = buildList {
                    val itemArray = group.optJSONArray("items") ?: JSONArray()
                    for (itemIndex in 0 until itemArray.length()) {
                        val item = itemArray.optJSONObject(itemIndex) ?: continue
                        // An item whose "product" is not an object is skipped, so every kept item
                        // carries a parsed product.
                        val productObj = item.optJSONObject("product") ?: continue
                        add(
                            FoodPublicBundleItemDto(
                                id = item.optInt("id"),
                                productId = item.optInt("product_id"),
                                quantity = item.optInt("quantity", 1),
                                priceDelta = item.optInt("price_delta"),
                                variantMode = item.optString("variant_mode", "default"),
                                fixedVariantId = item.optInt("fixed_variant_id").takeIf { it > 0 },
                                product = parseProduct(productObj),
                            )
                        )
                    }
                }
                // Groups are kept even when all their items were skipped; min and max selected
                // default to 0.
                add(
                    FoodPublicBundleGroupDto(
                        id = group.optInt("id"),
                        name = group.optString("name"),
                        minSelected = group.optInt("min_selected"),
                        maxSelected = group.optInt("max_selected"),
                        items = items,
                    )
                )
            }
        }
        // price and regular_price are null when absent or JSON null. Sellability comes from the
        // nested availability object and defaults to true when that object or its field is
        // missing.
        return FoodPublicBundleDto(
            id = obj.optInt("id"),
            storefrontId = obj.optInt("storefront_id"),
            categoryId = obj.optInt("category_id").takeIf { it > 0 },
            title = obj.optString("title"),
            description = obj.optNonBlank("description"),
            imageUrl = obj.optNonBlank("image_url"),
            bundleType = obj.optString("bundle_type"),
            pricingMode = obj.optString("pricing_mode"),
            price = if (obj.isNull("price")) null else obj.optInt("price"),
            regularPrice = if (obj.isNull("regular_price")) null else obj.optInt("regular_price"),
            priceFrom = obj.optBoolean("price_from"),
            isSellable = obj.optJSONObject("availability")?.optBoolean("is_sellable", true) ?: true,
            groups = groups,
            defaultSelections = parseBundleSelections(obj.optJSONArray("default_selections")),
        )
    }

    /**
     * Reads saved selections; a null array gives an empty list, and each entry keeps only positive
     * modifier option ids.
     */
    private fun parseBundleSelections(raw: JSONArray?): List<FoodBundleSelectionDto> =
        buildList {
            raw ?: return@buildList
            for (index in 0 until raw.length()) {
                val item = raw.optJSONObject(index) ?: continue
                val modifierIds = buildList {
                    val arr = item.optJSONArray("modifier_option_ids") ?: JSONArray()
                    for (modifierIndex in 0 until arr.length()) {
                        // optInt yields 0 for non-numeric entries, which the positivity check then
                        // drops.
                        val id = arr.optInt(modifierIndex)
                        if (id > 0) add(id)
                    }
                }
                add(
                    FoodBundleSelectionDto(
                        groupId = item.optInt("group_id"),
                        itemId = item.optInt("item_id"),
                        variantId = item.optInt("variant_id").takeIf { it > 0 },
                        modifierOptionIds = modifierIds,
                    )
                )
            }
        }

    /**
     * Serializes selections into the request shape used by quoteBundle, createOrder and
     * validateCoupon. modifier_option_ids is always present, possibly empty, and variant_id only
     * when non-null; unlike createOrder item lines, modifier ids are sent in the given order with
     * duplicates kept.
     */
    @Throws(JSONException::class)
    private fun bundleSelectionsJson(selections: List<FoodBundleSelectionDto>): JSONArray =
        JSONArray().apply {
            selections.forEach { selection ->
                put(JSONObject().apply {
                    put("group_id", selection.groupId)
                    put("item_id", selection.itemId)
                    selection.variantId?.let { put("variant_id", it) }
                    put("modifier_option_ids", JSONArray(selection.modifierOptionIds))
                })
            }
        }

    /**
     * Accepts extra images either as a JSON array or as a string holding one; any other type, a
     * blank string or unparseable text gives an empty list.
     */
    private fun parseExtraImages(raw: Any?): List<String> {
        if (raw == null || raw == JSONObject.NULL) return emptyList()
        return try {
            val array = when (raw) {
                is JSONArray -> raw
                is String -> if (raw.isBlank()) return emptyList() else JSONArray(raw)
                else -> return emptyList()
            }
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    // Entries are read with optString and blank ones dropped, so ["a.jpg", ""]
                    // yields ["a.jpg"].
                    array.optString(index, "").takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        } catch (_: Exception) {
            // Parse failures are swallowed so one bad field never stops the product from being
            // built.
            emptyList()
        }
    }

    /**
     * Maps variant objects; a missing array gives an empty list, and a variant counts as active
     * unless is_active says otherwise.
     */
    private fun parseVariants(raw: JSONArray?): List<FoodProductVariantDto> {
        val array = raw ?: return emptyList()
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    FoodProductVariantDto(
                        id = item.optInt("id"),
                        name = item.optString("name"),
                        priceDelta = item.optInt("price_delta"),
                        isDefault = item.optBoolean("is_default"),
                        isActive = item.optBoolean("is_active", true),
                        sortOrder = item.optInt("sort_order"),
                    )
                )
            }
        }
    }

    /**
     * Same shape and defaults as parseVariants, applied to modifier options.
     */
    private fun parseOptions(raw: JSONArray?): List<FoodModifierOptionDto> {
        val array = raw ?: return emptyList()
        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    FoodModifierOptionDto(
                        id = item.optInt("id"),
                        name = item.optString("name"),
                        priceDelta = item.optInt("price_delta"),
                        isDefault = item.optBoolean("is_default"),
                        isActive = item.optBoolean("is_active", true),
                        sortOrder = item.optInt("sort_order"),
                    )
                )
            }
        }
    }

    /**
     * Maps the advanced configuration: groups default to "multiple" selection and active,
     * max_selected stays null when absent or JSON null, and pricing semantics default to
     * "base_plus_deltas".
     */
    private fun parseAdvancedConfiguration(obj: JSONObject): FoodAdvancedConfigurationDto {
        val groups = buildList {
            val groupArray = obj.optJSONArray("modifier_groups") ?: JSONArray()
            for (index in 0 until groupArray.length()) {
                val group = groupArray.optJSONObject(index) ?: continue
                add(
                    FoodModifierGroupDto(
                        id = group.optInt("id"),
                        name = group.optString("name"),
                        selectionType = group.optString("selection_type", "multiple"),
                        isRequired = group.optBoolean("is_required"),
                        minSelected = group.optInt("min_selected"),
                        maxSelected = if (group.isNull("max_selected")) null else group.optInt("max_selected"),
                        isActive = group.optBoolean("is_active", true),
                        sortOrder = group.optInt("sort_order"),
                        options = parseOptions(group.optJSONArray("options")),
                    )
                )
            }
        }
        return FoodAdvancedConfigurationDto(
            pricingSemantics = obj.optString("pricing_semantics", "base_plus_deltas"),
            variants = parseVariants(obj.optJSONArray("variants")),
            modifierGroups = groups,
        )
    }

    // A missing array falls back to the default payment methods.
    private fun parseStringArray(arr: JSONArray?): List<String> {
        // A present but empty array gives an empty list, not the defaults; entries are trimmed and
        // lowercased and blanks dropped, so [" Online ", ""] gives ["online"].
        if (arr == null) return listOf("online", "cash_courier", "card_courier")
        return buildList {
            for (index in 0 until arr.length()) {
                arr.optString(index, "").trim().lowercase().takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
    }

    /**
     * Maps a full order: items with their modifiers, the money breakdown, delivery and chat
     * fields, and an optional coupon.
     */
    private fun parseOrder(obj: JSONObject): FoodCustomerOrderDto {
        val itemsArray = obj.optJSONArray("items") ?: JSONArray()
        val items = mutableListOf<FoodCustomerOrderItemDto>()
        // Money is parsed once up front so totalAmount and money always agree.
        val money = parseOrderMoney(obj)
        for (index in 0 until itemsArray.length()) {
            val item = itemsArray.optJSONObject(index) ?: continue
            val modifiers = mutableListOf<FoodCustomerOrderModifierDto>()
            val modifiersArray = item.optJSONArray("modifiers") ?: JSONArray()
            for (modIndex in 0 until modifiersArray.length()) {
                val modifier = modifiersArray.optJSONObject(modIndex) ?: continue
                // The option name falls back from option_name to name and then to a fixed label.
                modifiers += FoodCustomerOrderModifierDto(
                    optionName = modifier.optString("option_name", modifier.optString("name", "Добавка")),
                    priceDelta = modifier.optInt("price_delta"),
                )
            }
            // Bundle components are appended to the same modifiers list as zero-priced entries
            // labelled with product name and quantity, so "Soup" with quantity 2 becomes "Soup ×
            // 2", listed after the item's real modifiers.
            val bundleComponents = item.optJSONObject("bundle")?.optJSONArray("components") ?: JSONArray()
            for (componentIndex in 0 until bundleComponents.length()) {
                val component = bundleComponents.optJSONObject(componentIndex) ?: continue
                modifiers += FoodCustomerOrderModifierDto(
                    optionName = "${component.optString("product_name")} × ${component.optInt("quantity", 1)}",
                    priceDelta = 0,
                )
            }
            // basePrice and variantPriceDelta stay null when absent or JSON null, while the other
            // numeric fields default to 0; the coupon discount is clamped at 0.
            items += FoodCustomerOrderItemDto(
                productId = item.optInt("product_id", 0),
                productName = item.optNonBlank("product_name") ?: "Товар",
                unitPrice = item.optInt("unit_price", 0),
                quantity = item.optInt("quantity", 0),
                lineTotal = item.optInt("line_total", 0),
                variantName = item.optNonBlank("variant_name"),
                basePrice = if (item.isNull("base_price")) null else item.optInt("base_price"),
                variantPriceDelta = if (item.isNull("variant_price_delta")) null else item.optInt("variant_price_delta"),
                modifiers = modifiers,
                couponDiscountAmount = item.optInt("coupon_discount_amount", 0).coerceAtLeast(0),
            )
        }

        // totalAmount is copied from money.customerTotalAmount rather than read separately;
        // publicCode falls back to the id as text and status to "new".
        return FoodCustomerOrderDto(
            id = obj.optInt("id", 0),
            publicCode = obj.optNonBlank("public_code") ?: obj.optInt("id", 0).toString(),
            storefrontId = obj.optInt("storefront_id", 0),
            organizationId = obj.optInt("organization_id", 0),
            customerUserId = obj.optInt("customer_user_id", 0),
            status = obj.optNonBlank("status") ?: "new",
            itemsCount = obj.optInt("items_count", 0),
            totalAmount = money.customerTotalAmount,
            money = money,
            paymentMethod = obj.optNonBlank("payment_method"),
            paymentStatus = obj.optNonBlank("payment_status"),
            deliveryPayerSource = obj.optNonBlank("delivery_payer_source"),
            fulfillmentMethod = obj.optNonBlank("fulfillment_method"),
            deliveryZoneId = obj.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryZoneTitle = obj.optNonBlank("delivery_zone_title"),
            deliveryAddress = obj.optNonBlank("delivery_address"),
            serviceCityTimezone = obj.optNonBlank("service_city_timezone"),
            scheduledFor = obj.optNonBlank("scheduled_for"),
            customerDueAt = obj.optNonBlank("customer_due_at"),
            customerDueAtSource = obj.optNonBlank("customer_due_at_source"),
            deliveryStatus = obj.optNonBlank("delivery_status"),
            courierRequestId = obj.optInt("courier_request_id", 0).takeIf { it > 0 },
            chatUnreadCount = obj.optInt("chat_unread_count", 0).coerceAtLeast(0),
            chatLastMessageAt = obj.optNonBlank("chat_last_message_at"),
            chatLastMessagePreview = obj.optNonBlank("chat_last_message_preview"),
            comment = obj.optNonBlank("customer_comment"),
            deliveryToDoor = obj.optBoolean("delivery_to_door", false),
            doorDeliverySurchargeAmount = obj.optInt("door_delivery_surcharge_amount", 0).coerceAtLeast(0),
            createdAt = obj.optNonBlank("created_at"),
            items = items,
            coupon = obj.optJSONObject("coupon")?.let {
                FoodOrderCouponDto(
                    code = it.optString("code"),
                    name = it.optNonBlank("name"),
                    discountAmount = it.optInt("discount_amount").coerceAtLeast(0),
                )
            },
        )
    }

    /**
     * Applies the same field rules as parseOrder, without items, comment and coupon, and adds the
     * storefront title.
     */
    private fun parseOrderSummary(obj: JSONObject): FoodCustomerOrderSummaryDto {
        val money = parseOrderMoney(obj)
        return FoodCustomerOrderSummaryDto(
            id = obj.optInt("id", 0),
            publicCode = obj.optNonBlank("public_code") ?: obj.optInt("id", 0).toString(),
            storefrontId = obj.optInt("storefront_id", 0),
            storefrontTitle = obj.optNonBlank("storefront_title"),
            organizationId = obj.optInt("organization_id", 0),
            customerUserId = obj.optInt("customer_user_id", 0),
            status = obj.optNonBlank("status") ?: "new",
            itemsCount = obj.optInt("items_count", 0),
            totalAmount = money.customerTotalAmount,
            money = money,
            paymentMethod = obj.optNonBlank("payment_method"),
            paymentStatus = obj.optNonBlank("payment_status"),
            deliveryPayerSource = obj.optNonBlank("delivery_payer_source"),
            fulfillmentMethod = obj.optNonBlank("fulfillment_method"),
            deliveryZoneId = obj.optInt("delivery_zone_id", 0).takeIf { it > 0 },
            deliveryZoneTitle = obj.optNonBlank("delivery_zone_title"),
            deliveryAddress = obj.optNonBlank("delivery_address"),
            serviceCityTimezone = obj.optNonBlank("service_city_timezone"),
            scheduledFor = obj.optNonBlank("scheduled_for"),
            customerDueAt = obj.optNonBlank("customer_due_at"),
            customerDueAtSource = obj.optNonBlank("customer_due_at_source"),
            deliveryStatus = obj.optNonBlank("delivery_status"),
            courierRequestId = obj.optInt("courier_request_id", 0).takeIf { it > 0 },
            chatUnreadCount = obj.optInt("chat_unread_count", 0).coerceAtLeast(0),
            chatLastMessageAt = obj.optNonBlank("chat_last_message_at"),
            chatLastMessagePreview = obj.optNonBlank("chat_last_message_preview"),
            deliveryToDoor = obj.optBoolean("delivery_to_door", false),
            doorDeliverySurchargeAmount = obj.optInt("door_delivery_surcharge_amount", 0).coerceAtLeast(0),
            createdAt = obj.optNonBlank("created_at"),
        )
    }

    /**
     * Prefers values in the nested "money" object and falls back to top-level fields. With no
     * money object, subtotal_amount 500, delivery_fee_amount 150 and no delivery_payer_source give
     * customer delivery 150 and, with no total fields, a total of 650; with delivery_payer_source
     * "organization" the customer delivery is 0 and the total 500. Every output is clamped at 0.
     */
    private fun parseOrderMoney(obj: JSONObject): FoodCustomerOrderMoneyDto {
        val money = obj.optJSONObject("money")
        // Returns null when money is missing or lacks the key, using Int.MIN_VALUE as the absence
        // marker, so a stored value equal to Int.MIN_VALUE also reads as absent.
        fun moneyInt(name: String): Int? = money?.optInt(name, Int.MIN_VALUE).takeUnless { it == Int.MIN_VALUE }
        val foodSubtotal = moneyInt("food_subtotal_amount") ?: obj.optInt("subtotal_amount", 0)
        val deliveryFee = moneyInt("delivery_fee_amount") ?: obj.optInt("delivery_fee_amount", 0)
        // Without an explicit amount, the customer pays the delivery fee only when the payer
        // source is "user", compared case-insensitively, which is also the default.
        val customerDelivery = moneyInt("customer_delivery_amount")
            ?: if (obj.optString("delivery_payer_source", "user").equals("user", ignoreCase = true)) deliveryFee else 0
        // Precedence is money.customer_total_amount, then top-level customer_total_amount, then
        // total_amount, then subtotal plus customer delivery.
        val customerTotal = moneyInt("customer_total_amount")
            ?: obj.optInt("customer_total_amount", Int.MIN_VALUE).takeUnless { it == Int.MIN_VALUE }
            ?: obj.optInt("total_amount", foodSubtotal + customerDelivery)
        // Without a money object the food discount is 0 and the food customer amount equals the
        // subtotal.
        return FoodCustomerOrderMoneyDto(
            foodSubtotalAmount = foodSubtotal.coerceAtLeast(0),
            foodDiscountAmount = (money?.optInt("food_discount_amount", 0) ?: 0).coerceAtLeast(0),
            foodCustomerAmount = (money?.optInt("food_customer_amount", foodSubtotal) ?: foodSubtotal).coerceAtLeast(0),
            deliveryFeeAmount = deliveryFee.coerceAtLeast(0),
            doorDeliverySurchargeAmount = (moneyInt("door_delivery_surcharge_amount")
                ?: obj.optInt("door_delivery_surcharge_amount", 0)).coerceAtLeast(0),
            customerDeliveryAmount = customerDelivery.coerceAtLeast(0),
            customerTotalAmount = customerTotal.coerceAtLeast(0),
        )
    }

    /**
     * Maps an order chat; defaults are role "customer", status "new", canSend true and read-only
     * false, and publicCode falls back to the order id as text.
     */
    private fun parseOrderChat(obj: JSONObject): FoodOrderChatDto {
        val messagesArray = obj.optJSONArray("messages")
        val messages = buildList {
            if (messagesArray != null) {
                for (index in 0 until messagesArray.length()) {
                    val message = messagesArray.optJSONObject(index) ?: continue
                    add(parseOrderChatMessage(message))
                }
            }
        }
        return FoodOrderChatDto(
            chatId = obj.optInt("chat_id", 0),
            orderId = obj.optInt("order_id", 0),
            publicCode = obj.optNonBlank("public_code") ?: obj.optInt("order_id", 0).toString(),
            orderStatus = obj.optNonBlank("order_status") ?: "new",
            actorRole = obj.optNonBlank("actor_role") ?: "customer",
            counterpartName = obj.optNonBlank("counterpart_name"),
            isReadOnly = obj.optBoolean("is_read_only", false),
            canSend = obj.optBoolean("can_send", true),
            lastReadMessageId = obj.optInt("last_read_message_id", 0).takeIf { it > 0 },
            unreadCount = obj.optInt("unread_count", 0).coerceAtLeast(0),
            lastMessageId = obj.optInt("last_message_id", 0).takeIf { it > 0 },
            messages = messages,
        )
    }

    /**
     * isMine uses the reply's is_mine whenever the key exists, even when false; only an absent key
     * lets fallbackMine decide. Sender role defaults to "customer" and message type to "text".
     */
    private fun parseOrderChatMessage(
        obj: JSONObject,
        fallbackMine: Boolean = false,
    ): CourierRequestChatMessageDto {
        return CourierRequestChatMessageDto(
            id = obj.optInt("id", 0),
            senderUserId = obj.optInt("sender_user_id", 0),
            senderRole = obj.optNonBlank("sender_role") ?: "customer",
            messageType = obj.optNonBlank("message_type") ?: "text",
            text = obj.optString("text", "").trim(),
            isMine = if (obj.has("is_mine")) obj.optBoolean("is_mine", false) else fallbackMine,
            createdAt = obj.optNonBlank("created_at"),
        )
    }

    /**
     * Performs one blocking HTTP exchange: configure the connection and headers, write the body if
     * any, read status and text, throw on non-2xx, then parse. The connection is disconnected on
     * every path, including exceptions.
     */
    private fun requestJson(
        method: String,
        url: String,
        userId: Int?,
        body: JSONObject?,
    ): JSONObject {
        // The cast relies on the URL being http or https, which holds for both base URLs.
        val connection = (URL(url).openConnection() as HttpURLConnection)
        return try {
            // Snapshot taken once so both credential headers in this request come from the same
            // SignedAuth even if another thread replaces it meanwhile.
            val credentials = signedAuth
            connection.requestMethod = method
            connection.connectTimeout = NETWORK_TIMEOUT_MS
            connection.readTimeout = NETWORK_TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            // Content-Type is set on every request, including GETs without a body.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            // App version and capability headers are fixed strings sent on every request.
            connection.setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            connection.setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
            connection.setRequestProperty(MOBILE_CAPABILITIES_HEADER_NAME, "advanced_catalog,food_bundles")
            // Only positive ids are sent; null, 0 or negatives omit the header.
            if (userId != null && userId > 0) {
                connection.setRequestProperty("x-user-id", userId.toString())
            }
            if (!credentials.bearerToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer ${credentials.bearerToken}")
            }
            if (!credentials.sessionCookie.isNullOrBlank()) {
                connection.setRequestProperty("Cookie", credentials.sessionCookie)
            }
            // doOutput must be set before outputStream is requested; use closes the writer, so the
            // whole body is written before responseCode is read.
            if (body != null) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }

            // Reading responseCode completes the exchange; I/O failures such as timeouts surface
            // here or during the body write as exceptions.
            val statusCode = connection.responseCode
            val responseText = if (statusCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream can be null when the server sends no body, in which case the text is
                // empty.
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }

            if (statusCode !in 200..299) {
                // AppUpdateGate receives each non-2xx status and body before the exception is
                // thrown.
                AppUpdateGate.maybeTrigger(statusCode, responseText)
                throw FoodMobileApiHttpException(
                    statusCode,
                    extractErrorMessage(responseText),
                )
            }

            // Parsing goes by first character: blank gives {}, "{" parses an object, "[" is
            // wrapped under "items", anything else gives {}. Malformed JSON that starts with "{"
            // or "[" throws JSONException to the caller.
            val trimmed = responseText.trim()
            if (trimmed.isBlank()) {
                JSONObject()
            } else if (trimmed.startsWith("{")) {
                JSONObject(trimmed)
            } else if (trimmed.startsWith("[")) {
                // A top-level array is wrapped under "items".
                JSONObject().put("items", JSONArray(trimmed))
            } else {
                JSONObject()
            }
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect()
        }
    }

    /**
     * Turns an error body into a message, trying in order a "message" array joined with "; ", a
     * non-blank "message" string, "detail", "error", then the raw trimmed text. A blank body
     * becomes "Request failed".
     */
    private fun extractErrorMessage(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) return "Request failed"
        if (trimmed.startsWith("{")) {
            // Any parse error inside runCatching is swallowed and falls through to returning the
            // raw text; the returns inside leave extractErrorMessage itself because runCatching is
            // inline.
            runCatching {
                val json = JSONObject(trimmed)
                val msg = json.opt("message")
                // Blank entries are skipped, so ["a", " ", "b"] becomes "a; b", and an array of
                // only blanks falls back to the raw text.
                if (msg is JSONArray) {
                    return buildString {
                        for (index in 0 until msg.length()) {
                            val item = msg.optString(index, "").trim()
                            if (item.isNotBlank()) {
                                if (isNotBlank()) append("; ")
                                append(item)
                            }
                        }
                    }.ifBlank { trimmed }
                }
                if (msg is String && msg.isNotBlank()) return msg
                return json.optString("detail", json.optString("error", ""))
                    .takeIf { it.isNotBlank() } ?: trimmed
            }
        }
        return trimmed
    }

    /**
     * Returns null for an absent key or a blank string.
     */
    private fun JSONObject.optNonBlank(name: String): String? =
        optString(name, "").takeIf { it.isNotBlank() }

    /**
     * Absent, JSON null, negative and non-numeric values all give null; non-numeric ones reach
     * null through the -1.0 fallback.
     */
    private fun JSONObject.optNonNegativeDouble(name: String): Double? =
        if (isNull(name)) null else optDouble(name, -1.0).takeIf { it >= 0.0 }
}
