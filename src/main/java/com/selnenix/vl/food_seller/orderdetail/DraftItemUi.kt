/*
 * Holds one draft line: product, integer unit price, quantity and optional image URL.
 */
package com.selnenix.vl.food_seller.orderdetail

data class DraftItemUi(
    val productId: Int,
    val productName: String,
    val unitPrice: Int,
    val quantity: Int,
    val imageUrl: String?,
)
