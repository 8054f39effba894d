package com.selnenix.vl

/**
 * How an order reaches the customer, as the order APIs spell it.
 */
object MyBusinessFulfillmentOrderTypes {
    const val PICKUP = "pickup"
    const val DELIVERY = "delivery"
}
