/*
 * Immutable data class of four integer counts, with equality, hashing and copy covering every
 * field.
 */
package com.selnenix.vl

data class PartnerTaskAchievementsDto(
    val completed: Int,
    val rewarded: Int,
    val active: Int,
    val bestProgressPercent: Int
)
