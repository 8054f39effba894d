/*
 * Wraps the view model's route click handler as a no-argument callback; the map opens later
 * through an event.
 */
package com.selnenix.vl.directory.components

import com.selnenix.vl.directory.DirectoryDetailViewModel

internal class RouteClickAction(private val viewModel: DirectoryDetailViewModel) : (() -> Unit) {
    override fun invoke() = viewModel.onRouteClick()
}
