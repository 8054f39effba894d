/*
 * Wraps the view model's resume call as a no-argument callback for a button.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class ResumeAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.resume()
}
