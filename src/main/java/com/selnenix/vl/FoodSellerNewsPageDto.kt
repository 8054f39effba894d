package com.selnenix.vl

/**
 * One page of seller news, with the count of unread entries for the storefront badge.
 */
data class FoodSellerNewsPageDto(
    val items: List<FoodSellerNewsItemDto>,
    val total: Int,
    val unread: Int,
    val limit: Int,
    val offset: Int,
)
