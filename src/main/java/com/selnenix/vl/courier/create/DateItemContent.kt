/*
 * Draws one row of a lazy date list, marking it selected when its date equals the shared
 * customDate state, which the row's click handler overwrites.
 */
package com.selnenix.vl.courier.create

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private class DateItemContent(
    private val items: List<LocalDate>,
    private val state: CourierCreateUiState,
    private val timezone: ZoneId?,
    private val customDate: MutableState<LocalDate>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val date = items[index]
        // With a wizard the label uses a fixed day.month.year pattern; otherwise timezone must be
        // non-null, or the !! throws.
        val label = if (state.wizard != null) {
            date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        } else {
            courierCreateFormatDateOption(date, timezone!!)
        }
        val selected = date == customDate.value
        // Keyed on date, so the handler is rebuilt only when this slot shows a different date.
        val onClick = remember(date) {
            DateOptionClick(date = date, customDate = customDate)
        }
        SheetOptionRow(label, selected, onClick)
    }
}
