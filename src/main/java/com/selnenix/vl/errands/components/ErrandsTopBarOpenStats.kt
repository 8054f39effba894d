/*
 * Packs the view model's openStats call into a no-argument callback object.
 */
package com.selnenix.vl.errands.components

import com.selnenix.vl.errands.ErrandsViewModel

internal class ErrandsTopBarOpenStats(
    private val viewModel: ErrandsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openStats()
    }
}
