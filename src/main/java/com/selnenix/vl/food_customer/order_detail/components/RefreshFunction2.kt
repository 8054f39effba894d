/*
 * Wraps the order detail view model's refresh as a no-argument callable that UI code can hold and
 * call.
 */
package com.selnenix.vl.food_customer.order_detail.components

import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshFunction2(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, FoodCustomerOrderDetailViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    /**
     * Arity 0 and the signature refresh()V given to the superclass describe this reference and
     * match the call made here.
     */
    override fun invoke() {
        (receiver as FoodCustomerOrderDetailViewModel).refresh()
    }
}
