/*
 * Adapts the view model into a one-argument function that forwards the given tariff id to
 * submitForModeration.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

class SubmitForModerationAction(
    private val viewModel: DirectoryDetailViewModel
) : (Int) -> Unit {

    override fun invoke(tariffId: Int) {
        viewModel.submitForModeration(tariffId)
    }
}
