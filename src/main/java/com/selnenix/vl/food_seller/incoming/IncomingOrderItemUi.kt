/*
 * Holds one order line for display: item name, quantity and line total.
 */
package com.selnenix.vl.food_seller.incoming

data class IncomingOrderItemUi(
    val name: String,
    val quantity: Int,
    val lineTotal: Int
)
