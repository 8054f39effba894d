/*
 * Wraps showing the report dialog on the view model as a no-argument callback for screen
 * components.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class ShowReportDialogAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.showReportDialog()
}
