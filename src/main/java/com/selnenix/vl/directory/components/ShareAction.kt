/*
 * Wraps the view model's share call as a no-argument callback; the share sheet opens later through
 * an event.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class ShareAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.share()
}
