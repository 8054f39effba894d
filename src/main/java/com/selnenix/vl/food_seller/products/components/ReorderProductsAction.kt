/*
 * Takes a list of product ids and forwards it unchanged to reorderProducts, together with the
 * bound category's id.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.food_seller.products.CategoryUi
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class ReorderProductsAction(
    private val vm: FoodSellerProductsViewModel,
    private val cat: CategoryUi,
) : (List<Int>) -> Unit {
    override fun invoke(ids: List<Int>) {
        vm.reorderProducts(cat.dto.id, ids)
    }
}
