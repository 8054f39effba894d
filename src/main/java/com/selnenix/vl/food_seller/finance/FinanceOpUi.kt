/*
 * Holds one finance operation as display-ready strings, plus its id and a charge flag.
 */
package com.selnenix.vl.food_seller.finance

data class FinanceOpUi(
    val id: Int,
    val date: String,
    val time: String,
    val amount: String,
    val isCharge: Boolean,
    val description: String,
    val debtAfter: String,
)
