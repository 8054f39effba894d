/*
 * Wraps the listings view model's reload as a no-argument callback.
 */
package com.selnenix.vl.directory

internal class DirectoryListingsReload(
    private val viewModel: DirectoryListingsViewModel
) : () -> Unit {
    override fun invoke() = viewModel.reload()
}
