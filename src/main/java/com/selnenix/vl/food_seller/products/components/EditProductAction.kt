/*
 * Opens the product form with the bound category's id and name and the product that was passed in.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.food_seller.products.CategoryUi

internal class EditProductAction(
    private val onOpenProductForm: (Int, String, FoodSellerProductDto?) -> Unit,
    private val cat: CategoryUi,
) : (FoodSellerProductDto) -> Unit {
    override fun invoke(it: FoodSellerProductDto) {
        // The only difference from OpenProductFormAction is that the product is passed here, not
        // null.
        onOpenProductForm(cat.dto.id, cat.dto.name, it)
    }
}
