/*
 * Wraps the view model's load call as a no-argument callback that can be passed around.
 */
package com.selnenix.vl.courier.components

import com.selnenix.vl.courier.CourierJobHistoryViewModel

internal class LoadAction(
    private val viewModel: CourierJobHistoryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
