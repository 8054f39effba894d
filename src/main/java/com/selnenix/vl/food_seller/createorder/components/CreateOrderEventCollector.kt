/*
 * Handles one-shot events from the create-order flow: a toast event shows its message as a short
 * Android toast, and a navigate event passes its order id to onOrderCreated.
 */
package com.selnenix.vl.food_seller.createorder.components

import android.content.Context
import android.widget.Toast
import com.selnenix.vl.food_seller.createorder.CreateOrderEvent
import kotlinx.coroutines.flow.FlowCollector

private class CreateOrderEventCollector<T>(
    private val context: Context,
    private val onOrderCreated: (Int) -> Unit,
) : FlowCollector<CreateOrderEvent> {
    override suspend fun emit(value: CreateOrderEvent) {
        when (value) {
            is CreateOrderEvent.ShowToast -> {
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            }

            is CreateOrderEvent.Navigate -> {
                // The order id is passed on as-is, so the caller decides where to navigate.
                onOrderCreated(value.orderId)
            }
        }
    }
}
