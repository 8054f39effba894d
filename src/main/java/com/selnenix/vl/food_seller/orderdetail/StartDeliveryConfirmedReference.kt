/*
 * Packs the start-delivery confirmation into one six-argument callback that forwards a comment and
 * an estimated arrival time to onStartDeliveryConfirmed on a bound view model.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartDeliveryConfirmedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    6,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onStartDeliveryConfirmed",
    "onStartDeliveryConfirmed(Ljava/lang/String;IIIII)V",
    0,
),
    (String, Int, Int, Int, Int, Int) -> Unit {
    /**
     * The comment comes first, then the ETA parts in year, month, day, hour, minute order, and the
     * base arity of 6 counts all of them.
     */
    override fun invoke(
        comment: String,
        etaYear: Int,
        etaMonth: Int,
        etaDay: Int,
        etaHour: Int,
        etaMinute: Int,
    ) {
        (receiver as FoodSellerOrderDetailViewModel).onStartDeliveryConfirmed(
            comment,
            etaYear,
            etaMonth,
            etaDay,
            etaHour,
            etaMinute,
        )
    }
}
