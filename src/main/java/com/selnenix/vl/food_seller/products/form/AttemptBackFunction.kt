/*
 * Wraps attemptBack as a zero-argument callable reference with its four arguments bound, so it can
 * be passed wherever a () -> Any? is expected.
 */
package com.selnenix.vl.food_seller.products.form

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class AttemptBackFunction(private val state: ProductFormState, private val viewModel: FoodSellerProductFormViewModel, private val onBack: () -> kotlin.Unit, private val showDiscardDialog: MutableState<Boolean>) : FunctionReferenceImpl(0, Intrinsics.Kotlin::class.java, "attemptBack", "FoodSellerProductFormScreen${'$'}attemptBack(Lcom/selnenix/vl/food_seller/products/form/ProductFormState;Lcom/selnenix/vl/food_seller/products/form/FoodSellerProductFormViewModel;Lkotlin/jvm/functions/Function0;Landroidx/compose/runtime/MutableState;)V", 0), () -> Any? {
    /**
     * Each call reuses the arguments fixed at construction, so the caller supplies none and every
     * call sees the same showDiscardDialog state holder.
     */
    override fun invoke() { attemptBack(state, viewModel, onBack, showDiscardDialog) }
}
