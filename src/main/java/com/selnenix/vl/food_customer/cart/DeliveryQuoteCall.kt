/*
 * Builds a delivery-quote request from the cart's user and storefront plus the given goods amount,
 * coordinates, door choice and schedule.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodDeliveryQuoteDto
import com.selnenix.vl.FoodMobileApi

internal class DeliveryQuoteCall(
    private val model: FoodCustomerCartViewModel,
    private val goodsAmount: Int,
    private val lat: Double?,
    private val lng: Double?,
    private val requestedDoor: Boolean,
    private val scheduledFor: String?
) {

    /**
     * The fulfillment method is fixed to delivery and no zone id is sent, only the coordinates.
     * This is a non-suspending call, and DeliveryQuoteOnIo runs it on the IO dispatcher.
     */
    fun call(): FoodDeliveryQuoteDto =
        FoodMobileApi.quoteDelivery(
            userId = model.userId,
            storefrontId = model.storefrontId,
            goodsAmount = goodsAmount,
            fulfillmentMethod = "delivery",
            deliveryZoneId = null,
            deliveryLat = lat,
            deliveryLng = lng,
            deliveryToDoor = requestedDoor,
            scheduledFor = scheduledFor
        )
}
