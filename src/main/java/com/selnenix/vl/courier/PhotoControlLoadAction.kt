/*
 * Adapts the photo-control view model to a no-argument function that calls load.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.courier.photocontrol.PhotoControlViewModel

private class PhotoControlLoadAction(
    private val viewModel: PhotoControlViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
