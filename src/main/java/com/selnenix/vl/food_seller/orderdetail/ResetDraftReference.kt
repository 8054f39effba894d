package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds resetDraft of one view model to a () -> Unit, so the UI can throw away draft edits with a
 * single call.
 */
internal class ResetDraftReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(0, viewModel, FoodSellerOrderDetailViewModel::class.java, "resetDraft", "resetDraft()V", 0),
    () -> Unit {
    override fun invoke() {
        (receiver as FoodSellerOrderDetailViewModel).resetDraft()
    }
}
