/*
 * Builds a lambda that sends each comment text value to setComment.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel

internal fun SetCommentAction(viewModel: FoodCustomerCartViewModel) = { value: String ->
    viewModel.setComment(value)
}
