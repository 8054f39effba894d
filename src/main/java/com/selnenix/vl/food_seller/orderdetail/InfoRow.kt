/*
 * Pairs an order info icon with the text shown beside it.
 */
package com.selnenix.vl.food_seller.orderdetail

data class InfoRow(
    val icon: OrderInfoIcon,
    val text: String,
)
