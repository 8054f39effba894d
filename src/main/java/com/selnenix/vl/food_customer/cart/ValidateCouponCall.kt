/*
 * Calls FoodMobileApi.validateCoupon with the view model's user and storefront ids, the coupon
 * code, the given order lines and the bundle lines of the captured cart content, and returns the
 * resulting coupon quote.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodCouponQuoteDto
import com.selnenix.vl.FoodMobileApi

internal class ValidateCouponCall(
  private val model: FoodCustomerCartViewModel,
  private val code: String,
  private val lines: List<com.selnenix.vl.FoodOrderLineInput>,
  private val content: FoodCustomerCartUiState.Content
) {
  suspend fun run(): FoodCouponQuoteDto {
      return FoodMobileApi.validateCoupon(
        userId = model.userId,
        storefrontId = model.storefrontId,
        code = code,
        lines = lines,
        bundleLines = content.bundleLines,
    )
  }
}
