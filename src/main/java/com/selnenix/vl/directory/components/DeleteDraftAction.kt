/*
 * Wraps the view model's draft deletion as a no-argument callback, so a button can trigger it
 * without holding the view model.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class DeleteDraftAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.deleteDraft()
}
