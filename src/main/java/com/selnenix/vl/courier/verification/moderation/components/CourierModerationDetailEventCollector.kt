/*
 * Turns moderation detail events into one-off UI effects when it is passed to a flow's collect.
 * ShowToast shows its message as a short toast, and Done calls the onDone callback supplied by the
 * screen, so a repeated Done would call it again.
 */
package com.selnenix.vl.courier.verification.moderation.components

import android.content.Context
import android.widget.Toast

import com.selnenix.vl.courier.verification.moderation.CourierModerationDetailEvent

import kotlinx.coroutines.flow.FlowCollector

/** Обработчик событий экрана модерации заявки. */
internal class CourierModerationDetailEventCollector(
    private val context: Context,
    private val onDone: () -> Unit,
) : FlowCollector<CourierModerationDetailEvent> {
    override suspend fun emit(event: CourierModerationDetailEvent) {
        when (event) {
            is CourierModerationDetailEvent.ShowToast ->
                Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
            CourierModerationDetailEvent.Done -> onDone()
        }
    }
}
