/*
 * Pairs a checklist entry key with whether it is satisfied.
 */
package com.selnenix.vl.carpool.verification

data class CarpoolChecklistItem(
    val key: String,
    val done: Boolean
)
