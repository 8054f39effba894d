/*
 * Models the order call control as a closed set of states; every state except Hidden carries the
 * target code, and the message-bearing states hold ready-made text.
 */
package com.selnenix.vl.ordercall

sealed interface OrderCallUiState {
    data object Hidden : OrderCallUiState

    data class Ready(val target: String) : OrderCallUiState

    data class Starting(val target: String) : OrderCallUiState

    data class InProgress(val target: String, val status: String) : OrderCallUiState

    data class Finished(val target: String, val message: String, val success: Boolean) : OrderCallUiState

    data class Failed(val target: String, val message: String) : OrderCallUiState

    data class Unavailable(val target: String, val message: String) : OrderCallUiState
}
