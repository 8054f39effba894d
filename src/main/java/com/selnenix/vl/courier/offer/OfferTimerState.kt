/*
 * Names four offer countdown states; CourierOfferUiState defaults to NONE.
 */
package com.selnenix.vl.courier.offer

enum class OfferTimerState {
    NONE,
    ACTIVE,
    UNKNOWN,
    EXPIRED,
}
