/*
 * Binds the receiver's onFats as a one-argument String callable; a receiver that is not the view
 * model fails the cast only when invoked.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnFatsFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onFats", "onFats(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onFats(value) }
}
