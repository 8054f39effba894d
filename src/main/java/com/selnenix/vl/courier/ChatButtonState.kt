/*
 * Holds what the courier chat button shows, channel availability, an optional hint and its reason
 * code.
 */
package com.selnenix.vl.courier

internal data class ChatButtonState(
    val visible: Boolean,
    val enabled: Boolean,
    val hasHistory: Boolean,
    val androidAvailable: Boolean,
    val maxAvailable: Boolean,
    val hint: String?,
    val reasonCode: String,
)
