/*
 * Six icon kinds, one of which each InfoRow carries.
 */
package com.selnenix.vl.food_seller.orderdetail

enum class OrderInfoIcon {
    Schedule,
    Method,
    Payer,
    Zone,
    Payment,
    Created,
}
