/*
 * Wraps the view model's website click handler as a no-argument callback; the browser opens later
 * through an event.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class WebsiteClickAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.onWebsiteClick()
}
