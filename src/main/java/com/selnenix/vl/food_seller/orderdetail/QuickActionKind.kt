/*
 * The five kinds of action a QuickAction can carry.
 */
package com.selnenix.vl.food_seller.orderdetail

enum class QuickActionKind {
    SetStatus,
    CancelOrder,
    OpenReadyPicker,
    StartDelivery,
    ConfirmPayment,
}
