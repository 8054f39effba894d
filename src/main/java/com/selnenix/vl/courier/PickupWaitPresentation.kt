/*
 * Holds the label, timer and detail text for a pickup wait with its phase; detail may be null.
 */
package com.selnenix.vl.courier

data class PickupWaitPresentation(
    val label: String,
    val timer: String,
    val detail: String?,
    val phase: PickupWaitPhase,
)
