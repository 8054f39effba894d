/*
 * Builds a lambda that passes a LocalDate to formatDateOption and returns that call's result.
 */
package com.selnenix.vl.food_customer.cart.components

import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel
import java.time.LocalDate

internal fun FormatDateOptionAction(viewModel: FoodCustomerCartViewModel) = { value: LocalDate ->
    viewModel.formatDateOption(value)
}
