/*
 * Builds a no-argument lambda that asks the view model to apply the coupon.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun ApplyCouponAction(viewModel: FoodCustomerCartViewModel) = {
    viewModel.applyCoupon()
}
