/*
 * Turns onDescription of the view model passed in as receiver into a (String) -> Any? callable
 * that forwards every value it gets without change.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnDescriptionFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onDescription", "onDescription(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onDescription(value) }
}
