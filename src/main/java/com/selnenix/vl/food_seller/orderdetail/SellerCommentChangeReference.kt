package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Turns onSellerCommentChange of a given view model into a (String) -> Unit, so a text field can
 * report each new comment value directly.
 */
internal class SellerCommentChangeReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    1,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onSellerCommentChange",
    "onSellerCommentChange(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    /**
     * The whole current text is passed, not a difference from the previous value.
     */
    override fun invoke(comment: String) {
        (receiver as FoodSellerOrderDetailViewModel).onSellerCommentChange(comment)
    }
}
