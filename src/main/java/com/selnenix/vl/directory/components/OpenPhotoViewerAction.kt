/*
 * Adapts opening the photo viewer into an (Int) callback, passing the index of the photo to show
 * first straight through to the view model.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class OpenPhotoViewerAction(private val viewModel: DirectoryDetailViewModel) : ((Int) -> Unit) {
    override fun invoke(initialIndex: Int) = viewModel.onOpenPhotoViewer(initialIndex)
}
