/*
 * Pairs one notification chip with its label, its detail text and its signal state.
 */
package com.selnenix.vl.courier

data class NotificationSignal(
    val chip: NotificationChip,
    val label: String,
    val detail: String,
    val state: SignalState,
)
