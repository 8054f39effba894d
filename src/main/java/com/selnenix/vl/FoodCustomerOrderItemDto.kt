/*
 * Immutable value holder for one order line: product, prices and quantity, plus optional variant
 * data, modifiers defaulting to empty and zero coupon discount.
 */
package com.selnenix.vl

data class FoodCustomerOrderItemDto(
    val productId: Int,
    val productName: String,
    val unitPrice: Int,
    val quantity: Int,
    val lineTotal: Int,
    val variantName: String? = null,
    val basePrice: Int? = null,
    val variantPriceDelta: Int? = null,
    val modifiers: List<FoodCustomerOrderModifierDto> = emptyList(),
    val couponDiscountAmount: Int = 0
)
