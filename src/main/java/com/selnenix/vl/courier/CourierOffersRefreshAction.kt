/*
 * Adapts the offers view model to a function calling its refresh.
 */
package com.selnenix.vl.courier

private class CourierOffersRefreshAction(
    private val viewModel: CourierOffersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
