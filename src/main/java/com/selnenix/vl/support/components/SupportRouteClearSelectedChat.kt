/*
 * Adapts viewModel.clearSelectedChat into a no-argument callback with nothing else done.
 */
package com.selnenix.vl.support.components

import com.selnenix.vl.support.SupportViewModel

class SupportRouteClearSelectedChat(
    private val viewModel: SupportViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearSelectedChat()
}
