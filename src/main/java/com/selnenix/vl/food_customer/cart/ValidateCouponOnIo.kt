/*
 * Runs ValidateCouponCall on Dispatchers.IO so the network request leaves the caller's dispatcher,
 * suspending until the coupon quote returns; any exception from the call propagates to the caller.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodCouponQuoteDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ValidateCouponOnIo(
  private val model: FoodCustomerCartViewModel,
  private val code: String,
  private val lines: List<com.selnenix.vl.FoodOrderLineInput>,
  private val content: FoodCustomerCartUiState.Content
) {
  suspend fun run(): FoodCouponQuoteDto {
      return withContext(Dispatchers.IO) {
        com.selnenix.vl.food_customer.cart.ValidateCouponCall(model, code, lines, content).run()
    }
  }
}
