/*
 * Defines two fulfillment choices, PICKUP and DELIVERY, as plain constants without data.
 */
package com.selnenix.vl.food_seller.createorder

enum class FulfillmentMethod { PICKUP, DELIVERY }
