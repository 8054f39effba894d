/*
 * Applies a loaded order and its product list to the view model, or reports the load failure as an
 * error state.
 */
package com.selnenix.vl.food_seller.orderdetail

import com.selnenix.vl.FoodSellerOrderDetailDto
import com.selnenix.vl.FoodSellerProductDto

internal fun applyLoadResult(
    result: Result<Pair<FoodSellerOrderDetailDto, List<FoodSellerProductDto>>>,
    model: FoodSellerOrderDetailViewModel,
) {
    // The pair is destructured, so products are stored before the order is bound.
    result.onSuccess { (order, products) ->
        model.availableProducts = products
        model.bindOrder(order)
    }.onFailure { e ->
        model.emitErrorState(e.message)
    }
}
