/*
 * Builds a lambda forwarding the coupon field's text to the view model's setCouponInput.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun SetCouponInputAction(viewModel: FoodCustomerCartViewModel) = { value: String ->
    viewModel.setCouponInput(value)
}
