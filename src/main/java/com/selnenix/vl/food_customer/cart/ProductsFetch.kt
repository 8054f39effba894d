/*
 * Loads the product list for the view model's storefront in one non-suspending API call.
 */
package com.selnenix.vl.food_customer.cart

import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodPublicProductDto

internal class ProductsFetch(private val model: FoodCustomerCartViewModel) {

    fun fetch(): List<FoodPublicProductDto> = FoodMobileApi.fetchProducts(model.storefrontId)
}
