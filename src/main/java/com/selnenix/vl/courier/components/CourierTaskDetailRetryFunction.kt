/*
 * Adapts the view model's retry call into a no-argument function object.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierTaskDetailViewModel

internal class CourierTaskDetailRetryFunction(private val viewModel: CourierTaskDetailViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()

}
