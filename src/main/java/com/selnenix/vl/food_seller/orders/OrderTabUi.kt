/*
 * Pairs a tab with its label, count and danger count (default zero).
 */
package com.selnenix.vl.food_seller.orders

data class OrderTabUi(
    val tab: OrderTab,
    val label: String,
    val count: Int,
    val danger: Int = 0,
)
