/*
 * Binds removeMainImage of the given view model as a zero-argument callable; arity 0 in the
 * reference matches invoke taking no value.
 */
package com.selnenix.vl.food_seller.products.form

import kotlin.jvm.internal.FunctionReferenceImpl

private class RemoveMainImageFunction(receiver: Any) : FunctionReferenceImpl(0, receiver, FoodSellerProductFormViewModel::class.java, "removeMainImage", "removeMainImage()V", 0), () -> Any? {
    override fun invoke() { (receiver as FoodSellerProductFormViewModel).removeMainImage() }
}
