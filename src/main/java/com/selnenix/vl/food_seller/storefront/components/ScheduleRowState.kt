/*
 * Per-day schedule row whose closed flag and times are Compose state, so edits by its controls
 * recompose any readers.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Mutable per-row schedule state; default hours 09:00/21:00 when the given times are blank. */
internal class ScheduleRowState(
    val dayOfWeek: Int,
    closed: Boolean,
    open: String,
    close: String,
) {
    var closed by mutableStateOf(closed)
    /**
     * Only blank input gets the default, so a non-blank value such as "25:99" is kept as given.
     */
    var open by mutableStateOf(open.ifBlank { "09:00" })
    var close by mutableStateOf(close.ifBlank { "21:00" })
}
