/*
 * Draws one row of a lazy time list, labeling the time with the given formatter and marking it
 * selected when it equals customTime.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.time.LocalTime
import java.time.format.DateTimeFormatter

private class TimeItemContent(
    private val items: List<LocalTime>,
    private val timeFmt: DateTimeFormatter,
    private val customTime: MutableState<LocalTime>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val t = items[index]
        val selected = t == customTime.value
        val label = t.format(timeFmt)
        // Remembered per time value, so the same handler instance survives recomposition until the
        // row's time changes.
        val onClick = remember(t) {
            TimeOptionClick(time = t, customTime = customTime)
        }
        SheetOptionRow(label, selected, onClick)
    }
}
