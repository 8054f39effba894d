/*
 * Moves the delivery-quote request off the caller's thread. run suspends while DeliveryQuoteCall
 * executes on Dispatchers.IO, then resumes with its result or rethrows its exception.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodDeliveryQuoteDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeliveryQuoteOnIo(
    private val model: FoodCustomerCartViewModel,
    private val goodsAmount: Int,
    private val lat: Double?,
    private val lng: Double?,
    private val requestedDoor: Boolean,
    private val scheduledFor: String?
) {

    suspend fun run(): FoodDeliveryQuoteDto =
        withContext(Dispatchers.IO) {
            DeliveryQuoteCall(model, goodsAmount, lat, lng, requestedDoor, scheduledFor).call()
        }
}
