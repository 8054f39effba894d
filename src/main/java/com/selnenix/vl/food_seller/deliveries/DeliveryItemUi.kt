/*
 * One delivery list row ready for display: keeps the raw list item DTO alongside preformatted
 * texts, status kind and order id, with the 18+ energy drink flag defaulting to false.
 */
package com.selnenix.vl.food_seller.deliveries

import com.selnenix.vl.FoodSellerCourierRequestListItemDto

data class DeliveryItemUi(
    val raw: FoodSellerCourierRequestListItemDto,
    val title: String,
    val statusLabel: String,
    val statusKind: DeliveryStatusKind,
    val sourceLabel: String,
    val whenText: String,
    val dispatchHint: String?,
    val deliveredAtLabel: String?,
    val addressText: String,
    val payerText: String?,
    val cashHandoverHint: String?,
    val tokensText: String,
    val orderId: Int,
    val containsEnergyDrinks18Plus: Boolean = false,
)
