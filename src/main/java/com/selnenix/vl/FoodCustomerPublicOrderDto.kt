package com.selnenix.vl

/**
 * An order placed through NewsApi.createFoodCustomerPublicOrder: its id, the number shown to the
 * customer, the total and the storefront's display name (null when the server has none).
 */
data class FoodCustomerPublicOrderDto(
    val id: Int,
    val number: String,
    val totalAmount: Int,
    val storeDisplayName: String?,
)
