/*
 * Binds onIngredients of the given view model as a (String) -> Any? callable; arity 1 in the
 * reference matches the single String that invoke takes.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnIngredientsFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onIngredients", "onIngredients(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onIngredients(value) }
}
