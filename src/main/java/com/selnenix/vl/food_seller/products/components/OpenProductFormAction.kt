/*
 * Opens the product form with the bound category's id and name and no product, passing null as the
 * third argument.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.food_seller.products.CategoryUi

internal class OpenProductFormAction(
    private val onOpenProductForm: (Int, String, FoodSellerProductDto?) -> Unit,
    private val cat: CategoryUi,
) : () -> Unit {
    override fun invoke() {
        onOpenProductForm(cat.dto.id, cat.dto.name, null)
    }
}
