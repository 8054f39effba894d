/*
 * Pairs an optional selected month with the months available for selection.
 */
package com.selnenix.vl.courier

import java.time.YearMonth

data class CourierShiftsFilter(
    val selectedMonth: YearMonth?,
    val availableMonths: List<YearMonth>,
)
