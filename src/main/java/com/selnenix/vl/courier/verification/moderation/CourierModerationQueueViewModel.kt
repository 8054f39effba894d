/*
 * Loads one user's moderation queue in two network steps on a background thread. The first step
 * checks the user's moderation access, and the second fetches the queue of entries in pending
 * review. Each outcome is posted back to the main looper before it changes uiState, which is
 * Compose state that only this class writes. While the loading flag is set, further calls to
 * loadQueue do nothing, so one request must finish before another can start. The Factory builds
 * the view model from the application and user id it was given.
 */
package com.selnenix.vl.courier.verification.moderation

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import kotlin.concurrent.thread

class CourierModerationQueueViewModel(
    application: Application,
    private val userId: Int,
) : AndroidViewModel(application) {

    var uiState by mutableStateOf(CourierModerationQueueUiState())
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    fun loadQueue() {
        // Without this guard, a second tap while a request is in flight would start another
        // thread, and two threads would race to write uiState.
        if (uiState.loading) return
        // A non-positive user id never reaches the network. The auth-required flag is set and
        // loading stays false.
        if (userId <= 0) {
            uiState = uiState.copy(authRequired = true)
            return
        }
        // Clears the old error and no-access flag so a retry starts clean. The old items stay
        // until the new result arrives.
        uiState = uiState.copy(loading = true, error = null, noAccess = false)

        // The API calls block, so they run on a new plain thread. Every write to uiState below
        // goes through mainHandler.post so that Compose state only changes on the main thread.
        thread {
            val accessResult = runCatching {
                CourierMobileApi.fetchModerationAccess(userId)
            }
            val moderationError = accessResult.exceptionOrNull()
            if (moderationError != null) {
                mainHandler.post {
                    uiState = uiState.copy(
                        loading = false,
                        error = CourierErrorUi.message(getApplication<Application>(), moderationError),
                    )
                }
                return@thread
            }
            val access = accessResult.getOrThrow()
            // A user who is not a moderator gets noAccess and an empty list, so items from an
            // earlier load are dropped and the queue is never requested.
            if (!access.isModerator) {
                mainHandler.post {
                    uiState = uiState.copy(loading = false, noAccess = true, items = emptyList())
                }
                return@thread
            }

            // Admins can always approve: isAdmin = true with canApprove = false still gives true.
            val canApprove = access.canApprove || access.isAdmin
            val queueResult = runCatching {
                // Only the first 100 pending_review entries, starting at offset 0, are requested,
                // and nothing here pages past them.
                CourierMobileApi.fetchVerificationModerationQueue(
                    userId = userId,
                    status = "pending_review",
                    limit = 100,
                    offset = 0,
                )
            }
            mainHandler.post {
                queueResult.onSuccess { queue ->
                    uiState = uiState.copy(
                        loading = false,
                        items = queue.items,
                        canApprove = canApprove,
                    )
                }.onFailure {
                    // When the queue fetch fails, the previous items and canApprove stay on screen
                    // next to the error.
                    uiState = uiState.copy(
                        loading = false,
                        error = CourierErrorUi.message(getApplication<Application>(), it),
                    )
                }
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The cast ignores modelClass, so any requested class gets this view model.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CourierModerationQueueViewModel(application, userId) as T
    }
}
