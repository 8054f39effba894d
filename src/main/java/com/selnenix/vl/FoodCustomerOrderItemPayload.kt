package com.selnenix.vl

/**
 * One cart line of a public storefront order: the catalog item and how many of it.
 */
data class FoodCustomerOrderItemPayload(
    val productCatalogItemId: Int,
    val quantity: Int,
)
