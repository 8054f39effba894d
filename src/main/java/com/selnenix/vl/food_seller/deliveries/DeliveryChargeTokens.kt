package com.selnenix.vl.food_seller.deliveries

import com.selnenix.vl.FoodSellerCourierRequestListItemDto

/** Tokens the delivery cost the seller: the server's net figure, else charged less refunded (never below 0). */
fun FoodSellerCourierRequestListItemDto.deliveryChargeTokens(): Int =
    netChargedTokens ?: (chargedTokens - refundedTokens).coerceAtLeast(0)
