/*
 * Exposes onCarbs of a bound view model as a one-argument String callable, casting the stored
 * receiver back to the view model on every call.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCarbsFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onCarbs", "onCarbs(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onCarbs(value) }
}
