/*
 * Wraps the view model's submit call as a no-argument function object.
 */
package com.selnenix.vl.courier.photocontrol.components

import com.selnenix.vl.courier.photocontrol.PhotoControlViewModel

private class SubmitAction(
    private val viewModel: PhotoControlViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
