/*
 * Press handler: starts a hold with the action's status, suspends until the press ends, then calls
 * onCancelHold.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.gestures.PressGestureScope

import com.selnenix.vl.CourierJobAction

suspend fun PressGestureScope.jobHoldAction(
    onStartHold: (String) -> Unit,
    action: CourierJobAction,
    onCancelHold: () -> Unit,
) {
    onStartHold(action.status)
    tryAwaitRelease()
    onCancelHold()
}
