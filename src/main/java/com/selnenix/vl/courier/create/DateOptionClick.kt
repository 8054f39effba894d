/*
 * Click handler that stores its fixed date into the shared customDate state when invoked.
 */
package com.selnenix.vl.courier.create

import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal class DateOptionClick(
    private val date: LocalDate,
    private val customDate: MutableState<LocalDate>,
) : () -> Unit {

    override fun invoke() {
        customDate.value = date
    }
}
