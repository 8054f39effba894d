/*
 * Click handler that stores its fixed time into the shared customTime state when invoked.
 */
package com.selnenix.vl.courier.create

import androidx.compose.runtime.MutableState

import java.time.LocalTime

internal class TimeOptionClick(
    private val time: LocalTime,
    private val customTime: MutableState<LocalTime>,
) : () -> Unit {

    override fun invoke() {
        customTime.value = time
    }
}
