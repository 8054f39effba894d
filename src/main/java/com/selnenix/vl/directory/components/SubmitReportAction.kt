/*
 * Adapts report submission into a two-argument callback that passes the chosen reason and the
 * comment, which may be null, to the view model unchanged.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class SubmitReportAction(private val viewModel: DirectoryDetailViewModel) : ((String, String?) -> Unit) {
    override fun invoke(reason: String, comment: String?) = viewModel.submitReport(reason, comment)
}
