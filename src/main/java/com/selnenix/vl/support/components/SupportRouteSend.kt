/*
 * Wraps viewModel.send as a no-argument callback, adding no logic.
 */
package com.selnenix.vl.support.components

import com.selnenix.vl.support.SupportViewModel

class SupportRouteSend(
    private val viewModel: SupportViewModel
) : () -> Unit {
    override fun invoke() = viewModel.send()
}
