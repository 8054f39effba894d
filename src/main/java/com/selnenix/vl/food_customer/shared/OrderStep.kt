/*
 * Module-internal value pairing a string key with an Int labelRes.
 */
package com.selnenix.vl.food_customer.shared

internal data class OrderStep(val key: String, val labelRes: Int)
