/*
 * One order line; productId may be null, and the price and total amounts are Ints.
 */
package com.selnenix.vl

data class FoodSellerOrderItemDto(
    val id: Int,
    val productId: Int?,
    val productName: String,
    val unitPrice: Int,
    val quantity: Int,
    val lineTotal: Int
)
