/*
 * Passes each new input text straight to viewModel.onInputChanged as a callback.
 */
package com.selnenix.vl.support.components

import com.selnenix.vl.support.SupportViewModel

class SupportRouteInputChanged(
    private val viewModel: SupportViewModel
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onInputChanged(text)
}
