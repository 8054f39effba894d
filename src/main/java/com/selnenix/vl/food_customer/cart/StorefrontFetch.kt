/*
 * Loads the view model's storefront record by id in one non-suspending API call.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodStorefrontDto

internal class StorefrontFetch(private val model: FoodCustomerCartViewModel) {

    fun fetch(): FoodStorefrontDto = FoodMobileApi.fetchStorefrontById(model.storefrontId)
}
