/*
 * Wraps toggling the owner info section's expanded state on the view model as a no-argument
 * callback for a click.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class ToggleOwnerInfoExpandedAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.toggleOwnerInfoExpanded()
}
