/*
 * Applies an order operation's outcome to the view model and always sends one message, either the
 * success string or an error.
 */
package com.selnenix.vl.food_seller.orderdetail

import com.selnenix.vl.FoodSellerOrderDetailDto
import com.selnenix.vl.R

internal fun applyOrderOpResult(
    result: Result<FoodSellerOrderDetailDto>,
    model: FoodSellerOrderDetailViewModel,
    successRes: Int,
    refreshed: FoodSellerOrderDetailDto?,
) {
    result.onSuccess { fresh ->
        model._messages.trySend(model.string(successRes))
        model.bindOrder(fresh)
    }.onFailure { e ->
        if (refreshed != null) {
            model.bindOrder(refreshed)
        } else {
            model.isSaving = false
            model.rebuild()
        }
        // Falls back to the network error string when the exception has no message.
        model._messages.trySend(e.message ?: model.string(R.string.food_seller_network_error))
    }
}
