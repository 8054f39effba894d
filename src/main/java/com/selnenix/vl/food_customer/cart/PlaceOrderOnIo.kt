/*
 * Runs PlaceOrderCall on Dispatchers.IO, so the auth sync and the order submission happen off the
 * caller's thread. run suspends until the order returns and rethrows a failure from either step.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodCustomerOrderDto
import com.selnenix.vl.FoodOrderLineInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PlaceOrderOnIo(
    private val model: FoodCustomerCartViewModel,
    private val orderLines: List<FoodOrderLineInput>,
    private val comment: String?,
    private val content: FoodCustomerCartUiState.Content,
    private val deliveryAddress: String,
    private val scheduledForIso: String?,
    private val idempotencyKey: String?
) {

    suspend fun run(): FoodCustomerOrderDto =
        withContext(Dispatchers.IO) {
            // A new PlaceOrderCall is built on each run, so a null idempotency key yields a
            // different generated key every time.
            PlaceOrderCall(
                model, orderLines, comment, content, deliveryAddress, scheduledForIso, idempotencyKey
            ).call()
        }
}
