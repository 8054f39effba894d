/*
 * Forwards moderation detail events from a flow to the UI: ShowToast messages appear as short
 * toasts, and Done runs the supplied callback, for example to close the detail screen.
 */
package com.selnenix.vl.directory.moderation.components

import android.content.Context
import android.widget.Toast
import com.selnenix.vl.directory.moderation.DirectoryModerationDetailEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DetailEventCollector<T>(
    private val context: Context,
    private val onDone: () -> Unit,
) : FlowCollector<DirectoryModerationDetailEvent> {
    override suspend fun emit(value: DirectoryModerationDetailEvent) {
        when (value) {
            is DirectoryModerationDetailEvent.ShowToast ->
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            DirectoryModerationDetailEvent.Done -> onDone()
        }
    }
}
