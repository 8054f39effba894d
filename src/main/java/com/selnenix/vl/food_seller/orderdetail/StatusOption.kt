package com.selnenix.vl.food_seller.orderdetail

/**
 * One status offered in the status sheet: the server key and its label.
 */
data class StatusOption(
    val key: String,
    val label: String,
)
