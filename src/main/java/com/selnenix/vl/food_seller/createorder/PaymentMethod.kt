/*
 * Defines four payment choices; this PICKUP is distinct from FulfillmentMethod.PICKUP despite the
 * shared name.
 */
package com.selnenix.vl.food_seller.createorder

enum class PaymentMethod { ONLINE, PICKUP, CASH_COURIER, CARD_COURIER }
