/*
 * Forwards a selected period string to the view model's selectPeriod as a one-argument callback.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobHistoryViewModel

internal class PeriodSelectAction(
    private val viewModel: CourierJobHistoryViewModel,
) : (String) -> Unit {
    override fun invoke(period: String) {
        viewModel.selectPeriod(period)
    }
}
