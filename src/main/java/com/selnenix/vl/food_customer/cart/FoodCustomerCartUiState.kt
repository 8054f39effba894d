package com.selnenix.vl.food_customer.cart

/**
 * Method codes are compared as exact strings.
 */
internal const val METHOD_DELIVERY = "delivery"

internal const val METHOD_PICKUP = "pickup"

/**
 * Payment codes are also compared as exact strings, so keep their spelling.
 */
internal const val PAYMENT_CASH_COURIER = "cash_courier"

internal const val PAYMENT_CARD_COURIER = "card_courier"

internal const val PAYMENT_PAY_ON_PICKUP = "pay_on_pickup"

internal const val PAYMENT_ONLINE = "online"

internal const val PAYMENT_ONLINE_TRANSFER = "online_transfer"

internal const val PAYMENT_WALLET = "wallet"
