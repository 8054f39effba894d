/*
 * Runs a blocking order call, re-fetches the order if that call throws, then applies both outcomes
 * on the main dispatcher.
 */
package com.selnenix.vl.food_seller.orderdetail

import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerOrderDetailDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FoodSellerOrderDetailViewModel.runOrderOp(
    block: () -> FoodSellerOrderDetailDto,
    successRes: Int,
) {
    // block runs on the caller's dispatcher, and any exception it throws is captured.
    val result = runCatching(block)
    // On failure, reload the order so the screen shows the server's current state
    val refreshed = result.exceptionOrNull()?.let {
        // A failing re-fetch gives null, so applyOrderOpResult ends saving and rebuilds.
        runCatching { FoodSellerApi.fetchOrderById(orderId, organizationId, userId) }.getOrNull()
    }
    // Result handling changes view model state, so it switches to the main dispatcher first.
    withContext(Dispatchers.Main) {
        applyOrderOpResult(result, this@runOrderOp, successRes, refreshed)
    }
}
