/*
 * Wraps viewModel.assignSelectedToMe as a no-argument callback with no added logic.
 */
package com.selnenix.vl.support.components

import com.selnenix.vl.support.SupportViewModel

class SupportRouteAssignSelectedToMe(
    private val viewModel: SupportViewModel
) : () -> Unit {
    override fun invoke() = viewModel.assignSelectedToMe()
}
