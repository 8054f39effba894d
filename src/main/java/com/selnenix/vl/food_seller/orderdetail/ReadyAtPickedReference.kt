/*
 * Forwards a picked date and time as five separate Int values to onReadyAtPicked on one bound view
 * model.
 */
package com.selnenix.vl.food_seller.orderdetail

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReadyAtPickedReference(
    viewModel: FoodSellerOrderDetailViewModel,
) : FunctionReferenceImpl(
    5,
    viewModel,
    FoodSellerOrderDetailViewModel::class.java,
    "onReadyAtPicked",
    "onReadyAtPicked(IIIII)V",
    0,
),
    (Int, Int, Int, Int, Int) -> Unit {
    /**
     * The values pass through unchanged in year, month, day, hour, minute order, so any
     * conversion, such as the month's base, happens in the view model.
     */
    override fun invoke(
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
        hourOfDay: Int,
        minute: Int,
    ) {
        (receiver as FoodSellerOrderDetailViewModel).onReadyAtPicked(year, monthOfYear, dayOfMonth, hourOfDay, minute)
    }
}
