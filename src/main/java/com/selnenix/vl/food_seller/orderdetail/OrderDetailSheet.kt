/*
 * Six fixed sheet kinds that order detail code can refer to.
 */
package com.selnenix.vl.food_seller.orderdetail

enum class OrderDetailSheet {
    Status,
    CourierType,
    ReadyAt,
    ItemsEditor,
    History,
    CancelReason,
}
