/*
 * Wraps dismissing the top-up offer on the view model as a no-argument callback for UI components.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class DismissTopUpOfferAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.dismissTopUpOffer()
}
