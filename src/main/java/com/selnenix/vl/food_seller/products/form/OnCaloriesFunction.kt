/*
 * Binds onCalories of the given view model as a (String) -> Any? callable that passes each string
 * through as typed, with no parsing here.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class OnCaloriesFunction(receiver: Any) : FunctionReferenceImpl(1, receiver, FoodSellerProductFormViewModel::class.java, "onCalories", "onCalories(Ljava/lang/String;)V", 0), (String) -> Any? {
    override fun invoke(value: String) { (receiver as FoodSellerProductFormViewModel).onCalories(value) }
}
