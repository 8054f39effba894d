/*
 * Wraps dismissing the renew dialog on the view model as a no-argument callback for the dialog.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class DismissRenewDialogAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.dismissRenewDialog()
}
