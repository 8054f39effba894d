/*
 * Value pair of an integer id and a name that may be null.
 */
package com.selnenix.vl

data class PartnerDividendServiceCityDto(
    val id: Int,
    val name: String?
)
