/*
 * Exposes onProteins of a bound view model as a one-argument String callable; the descriptor
 * records the target as taking a String and returning void.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnProteinsFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onProteins", "onProteins(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onProteins(value) }
}
