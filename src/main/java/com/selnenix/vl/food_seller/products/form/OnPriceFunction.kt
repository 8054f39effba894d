/*
 * Binds onPrice of the given view model as a (String) -> Any? callable that passes the entered
 * text on unchanged, leaving validation to the receiver.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnPriceFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onPrice", "onPrice(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onPrice(value) }
}
