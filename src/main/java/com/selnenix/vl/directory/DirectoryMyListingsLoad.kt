/*
 * Wraps the my-listings view model's load as a no-argument callback.
 */
package com.selnenix.vl.directory

internal class DirectoryMyListingsLoad(
    private val viewModel: DirectoryMyListingsViewModel
) : () -> Unit {
    override fun invoke() = viewModel.load()
}
