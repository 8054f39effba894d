/*
 * Wraps the view model's retry call as a no-argument function value.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierOffersViewModel

class CourierOffersRetry(private val viewModel: CourierOffersViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
