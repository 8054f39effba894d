/*
 * Wraps the order detail view model's cancelOrder as a no-argument callable that UI handlers can
 * hold and call.
 */
package com.selnenix.vl.food_customer.order_detail.components

import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelOrderFunction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, FoodCustomerOrderDetailViewModel::class.java, "cancelOrder", "cancelOrder()V", 0),
    Function0<Any?> {
    /**
     * The receiver is typed Any, so a receiver of another type fails with ClassCastException only
     * when this is invoked.
     */
    override fun invoke() {
        (receiver as FoodCustomerOrderDetailViewModel).cancelOrder()
    }
}
