package com.selnenix.vl.food_seller.orders

/** Order counters: active, overdue and today. */
data class OrderStatsUi(
    val active: String,
    val overdue: String,
    val today: String,
)
