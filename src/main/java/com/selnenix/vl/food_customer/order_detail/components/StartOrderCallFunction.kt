/*
 * Wraps the order detail view model's startOrderCall as a no-argument callable that UI code can
 * hold and call.
 */
package com.selnenix.vl.food_customer.order_detail.components

import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartOrderCallFunction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, FoodCustomerOrderDetailViewModel::class.java, "startOrderCall", "startOrderCall()V", 0),
    Function0<Any?> {
    /**
     * The receiver is typed Any, so a receiver that is not the view model fails with
     * ClassCastException only on invocation.
     */
    override fun invoke() {
        (receiver as FoodCustomerOrderDetailViewModel).startOrderCall()
    }
}
