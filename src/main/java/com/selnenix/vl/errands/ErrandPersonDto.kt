/*
 * Holds a person on an errand, with optional phone and rating.
 */
package com.selnenix.vl.errands

data class ErrandPersonDto(
    val id: Int,
    val name: String,
    val phone: String?,
    val rating: ErrandRatingDto? = null,
)
