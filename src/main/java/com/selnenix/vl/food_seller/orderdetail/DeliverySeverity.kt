/*
 * Lists four severity levels that a DeliveryInfoUi status can carry.
 */
package com.selnenix.vl.food_seller.orderdetail

enum class DeliverySeverity {
    Neutral,
    Info,
    Success,
    Danger,
}
