/*
 * Binds save of the given view model as a () -> Any? callable that runs save on the receiver at
 * each invocation.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class SaveFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, FoodSellerProductFormViewModel::class.java, "save", "save()V", 0), () -> Any? {
    override fun invoke() { (receiver as FoodSellerProductFormViewModel).save() }
}
