package com.selnenix.vl.food_seller.call.components

import com.selnenix.vl.food_seller.call.FreeCourierViewModel

/**
 * Asks the view model to retry loading the zone quote.
 */
private class RetryZoneQuoteHandler(
    private val viewModel: FreeCourierViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryZoneQuote()
    }
}
