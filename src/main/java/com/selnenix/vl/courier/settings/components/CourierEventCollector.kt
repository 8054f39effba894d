/*
 * Sends each message from the view model's events flow to a toast-showing collector; collectEvents
 * suspends until the flow ends or the calling coroutine is cancelled.
 */
package com.selnenix.vl.courier.settings.components

import android.content.Context
import com.selnenix.vl.courier.settings.CourierSettingsViewModel

internal class CourierEventCollector(
    private val viewModel: CourierSettingsViewModel,
    private val context: Context,
) {
    suspend fun collectEvents() {
        viewModel.events.collect(EventToastCollector(context))
    }
}
