/*
 * Immutable state for an errand offer screen with a countdown.
 */
package com.selnenix.vl.errands

data class ErrandOfferUiState(
    val errandId: Int = 0,
    val loading: Boolean = true,
    val errand: ErrandDto? = null,
    val fallbackTitle: String = "Поручение для вас",
    val fallbackBody: String = "",
    val error: String? = null,
    val secondsLeft: Int = 0,
    val takenByOther: Boolean = false,
) {
    /**
     * Default secondsLeft of 0 already counts as expired.
     */
    val isExpired: Boolean get() = secondsLeft <= 0
}
