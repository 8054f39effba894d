/*
 * Binds onOldPrice of the given view model as a (String) -> Any? callable, forwarding the raw
 * string so any number handling stays in the view model.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnOldPriceFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onOldPrice", "onOldPrice(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onOldPrice(value) }
}
