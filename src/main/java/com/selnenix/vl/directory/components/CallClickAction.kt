/*
 * Adapts the detail view model's call handler into a plain no-argument function object that screen
 * components can take as a click callback.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class CallClickAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.onCallClick()
}
