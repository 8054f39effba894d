/*
 * Holds immutable screen state for a courier offer; the defaults describe an idle screen with
 * nothing loaded, actions hidden and the timer at NONE.
 */
package com.selnenix.vl.courier.offer

data class CourierOfferUiState(
    val isLoading: Boolean = false,
    val error: String? = null,

    val display: OfferDisplay? = null,

    val showActions: Boolean = false,
    val actionsEnabled: Boolean = false,

    val showCurrentJob: Boolean = false,

    val timerState: OfferTimerState = OfferTimerState.NONE,
    val remainingSeconds: Long = 0L,

    val actionMessage: String? = null,
    val isActing: Boolean = false,
)
