/*
 * Mirrors job UI state into the pickup-waiting notification for one user: a Content state passes
 * its job to updatePickupWaitingNotification, and every other state cancels that notification.
 */
package com.selnenix.vl.courier

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.FlowCollector

internal class PickupWaitingNotificationCollector(
    private val context: Context,
    private val userId: Int,
) : FlowCollector<JobUiState> {
    override suspend fun emit(state: JobUiState) {
        if (state is JobUiState.Content) {
            updatePickupWaitingNotification(context, userId, state.job)
        } else {
            // No job content: drop the notification with id 4107
            NotificationManagerCompat.from(context).cancel(4107)
        }
    }
}
