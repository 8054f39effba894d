/*
 * Holds an update action's optional label and percentage progress; the action starts enabled.
 */
package com.selnenix.vl.home

data class HomeUpdateUiState(
    val actionLabel: String? = null,
    val progressPercent: Int? = null,
    val actionEnabled: Boolean = true,
)
