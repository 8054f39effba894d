/*
 * Holds one priced time window as instant strings, with an optional base price.
 */
package com.selnenix.vl.courier.create

data class ExternalPriceInterval(
    val startAt: String,
    val endAt: String,
    val price: Int,
    val basePrice: Int? = null
)
