/*
 * Wraps the view model's pay call as a no-argument callback for a button.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class PayAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.pay()
}
