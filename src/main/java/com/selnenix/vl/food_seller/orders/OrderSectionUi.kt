/*
 * Groups ready-to-render order cards under one section title, keeping list order.
 */
package com.selnenix.vl.food_seller.orders

data class OrderSectionUi(val title: String, val orders: List<OrderCardUi>)
