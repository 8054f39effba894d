/*
 * Ends a category drag by first clearing the dragged id and then reporting the resulting order.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.runtime.MutableState
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel

internal class DragEndAction(
    private val vm: FoodSellerProductsViewModel,
    private val draggingCat: MutableState<Int?>,
    private val order: MutableState<List<Int>>,
) : () -> Unit {
    override fun invoke() {
        draggingCat.value = null
        // Only this call hands the order to the view model, since DragStepAction changes local
        // state alone.
        vm.reorderCategories(order.value)
    }
}
