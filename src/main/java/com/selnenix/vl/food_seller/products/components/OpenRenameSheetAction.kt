/*
 * Asks the view model to open the rename sheet, passing the bound category's dto each time it is
 * invoked.
 */
package com.selnenix.vl.food_seller.products.components

import com.selnenix.vl.food_seller.products.CategoryUi
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class OpenRenameSheetAction(
    private val vm: FoodSellerProductsViewModel,
    private val cat: CategoryUi,
) : () -> Unit {
    override fun invoke() {
        vm.openRenameSheet(cat.dto)
    }
}
