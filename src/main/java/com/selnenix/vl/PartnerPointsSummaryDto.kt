/*
 * Immutable data class of five integer counts, with equality, hashing and copy covering every
 * field.
 */
package com.selnenix.vl

data class PartnerPointsSummaryDto(
    val pointsTotal: Int,
    val openPoints: Int,
    val closedPoints: Int,
    val deliveriesCount: Int,
    val chargedTokensTotal: Int
)
