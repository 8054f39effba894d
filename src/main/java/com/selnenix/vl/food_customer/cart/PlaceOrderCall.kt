/*
 * Submits the cart as an order in two steps: it first syncs signed auth from the view model's
 * repository, then calls createOrder. The lines, comment, address, schedule and key come from the
 * caller, and most other fields are read from the UI content.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodCustomerOrderDto
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodOrderLineInput

internal class PlaceOrderCall(
    private val model: FoodCustomerCartViewModel,
    private val orderLines: List<FoodOrderLineInput>,
    private val comment: String?,
    private val content: FoodCustomerCartUiState.Content,
    private val deliveryAddress: String,
    private val scheduledForIso: String?,
    private val idempotencyKey: String?
) {

    fun call(): FoodCustomerOrderDto {
        // Runs before createOrder, so if the sync throws, createOrder is never called.
        FoodMobileApi.syncSignedAuth(model.authRepository)
        // A blank address, such as only spaces, is sent as null. Without a caller key, a fresh
        // random UUID is made on every call. Zone, door delivery and expected total are sent only
        // when isDelivery is true, and are otherwise null or false. The expected total is also
        // null when no delivery quote is stored.
        return FoodMobileApi.createOrder(
            userId = model.userId,
            storefrontId = model.storefrontId,
            lines = orderLines,
            comment = comment,
            fulfillmentMethod = content.fulfillmentMethod,
            paymentMethod = content.paymentMethod,
            deliveryZoneId = if (content.isDelivery) content.resolvedDeliveryZoneId else null,
            deliveryAddress = deliveryAddress.takeIf { it.isNotBlank() },
            scheduledFor = scheduledForIso,
            idempotencyKey = idempotencyKey ?: java.util.UUID.randomUUID().toString(),
            couponCode = content.couponCode,
            bundleLines = content.bundleLines,
            deliveryLat = content.deliveryLat,
            deliveryLng = content.deliveryLng,
            deliveryToDoor = content.isDelivery && content.doorDeliverySelected,
            expectedCustomerTotalAmount = if (content.isDelivery) content.deliveryQuote?.customerTotalAmount else null
        )
    }
}
