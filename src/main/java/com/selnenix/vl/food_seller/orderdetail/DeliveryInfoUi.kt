/*
 * Bundles a delivery status label, its severity and a courier-request label.
 */
package com.selnenix.vl.food_seller.orderdetail

data class DeliveryInfoUi(
    val statusLabel: String,
    val severity: DeliverySeverity,
    val courierRequestLabel: String,
)
