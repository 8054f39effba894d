/*
 * Pairs a zone id with an optional price and an error flag.
 */
package com.selnenix.vl.courier.create

data class ExternalZoneChoice(
    val id: Int,
    val price: Int?,
    val hasError: Boolean
)
