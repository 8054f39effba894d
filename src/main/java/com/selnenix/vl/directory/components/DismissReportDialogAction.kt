/*
 * Wraps dismissing the report dialog on the view model as a callback suited to dialog close
 * actions.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class DismissReportDialogAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.dismissReportDialog()
}
