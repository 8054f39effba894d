/*
 * Binds onSellerNetTarget of the given view model as a (String) -> Any? callable that forwards
 * each string as is, casting the stored receiver back before every call.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnSellerNetTargetFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onSellerNetTarget", "onSellerNetTarget(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onSellerNetTarget(value) }
}
