/*
 * Adapts the news view model to a no-argument function; each invocation calls reload.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.courier.news.CourierNewsViewModel

private class CourierNewsReloadAction(
    private val viewModel: CourierNewsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
