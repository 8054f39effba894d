/*
 * Pairs a point's availability with its optional current delivery price in tokens.
 */
package com.selnenix.vl.courier.points

data class CourierPointState(val isAvailable: Boolean, val currentDeliveryPriceTokens: Int?)
