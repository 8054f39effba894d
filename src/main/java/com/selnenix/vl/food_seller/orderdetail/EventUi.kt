/*
 * Carries an event's title, details and meta text as plain display strings.
 */
package com.selnenix.vl.food_seller.orderdetail

data class EventUi(
    val title: String,
    val details: String,
    val meta: String,
)
