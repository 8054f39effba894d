/*
 * Binds onActive of the given view model as a (Boolean) -> Any? callable that forwards each value
 * unchanged to the receiver.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnActiveFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onActive", "onActive(Z)V", 0), (Boolean) -> Any? {
    override fun invoke(value: Boolean) { (receiver as FoodSellerProductFormViewModel).onActive(value) }
}
