/*
 * Wraps submitting the renewal on the view model as a no-argument callback for the renew dialog.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class SubmitRenewAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.submitRenew()
}
