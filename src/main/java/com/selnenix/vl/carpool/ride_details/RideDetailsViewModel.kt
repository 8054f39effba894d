/*
 * Holds the state of the carpool ride-details screen. It loads one ride, records a view of it, and
 * runs the passenger and owner actions through CarpoolApi. Each request first resolves the session
 * cookie on the calling thread, then runs on a new background thread. Results that change state or
 * call back are posted through a main-looper Handler, so the Compose fields and the callbacks only
 * run on the main thread. Successful actions reload the ride and then call the caller's reload
 * callback, and failures become a user message for the error or toast callback.
 */
package com.selnenix.vl.carpool.ride_details

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.carpool.CarpoolResponseCountersDto
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.CarpoolRideDto
import com.selnenix.vl.resolveWebSessionCookie
import kotlin.concurrent.thread

/**
 * A currentUserId of zero or below counts as no signed-in user: load and trackView then send a
 * null user id, and respond refuses to run. The source value is only forwarded to trackView.
 */
class RideDetailsViewModel(
    application: Application,
    val rideId: Long,
    val currentUserId: Long,
    private val source: String
) : AndroidViewModel(application) {

    /**
     * Background threads may not write the Compose state fields directly, so each result is handed
     * to this handler to apply on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The repository is created lazily, on its first use inside load() during init.
     */
    private val authRepo by lazy { AuthRepositoryImpl(application) }

    /**
     * Stays null both before the first fetch returns and after a failed fetch; loading tells the
     * two cases apart.
     */
    var ride by mutableStateOf<CarpoolRideDto?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    /**
     * Each action that sets this flag clears it in both its success and its failure branch;
     * decideResponse and completeResponse never set it.
     */
    var actionInFlight by mutableStateOf(false)
        private set
    var ownerResponses by mutableStateOf<List<CarpoolResponseDto>>(emptyList())
        private set
    var ownerCounters by mutableStateOf<CarpoolResponseCountersDto?>(null)
        private set

    /**
     * Both calls start independent threads, so the view can be tracked before or after the ride
     * arrives.
     */
    init {
        load()
        trackView()
    }

    fun load() {
        val cookie = authRepo.resolveWebSessionCookie()
        val userId = currentUserId.takeIf { it > 0 }
        thread {
            // Any exception from the fetch is caught here, and a failed fetch leaves ride null.
            val result = runCatching { CarpoolApi.fetchRideById(cookie, rideId, userId) }
            mainHandler.post {
                ride = result.getOrNull()
                // Set to false whatever the outcome and never set back to true, so later reloads
                // keep the current ride shown until the new result replaces it.
                loading = false
            }
        }
    }

    private fun trackView() {
        val cookie = authRepo.resolveWebSessionCookie()
        val userId = currentUserId.takeIf { it > 0 }
        thread {
            // Failures are ignored.
            runCatching { CarpoolApi.trackRideView(cookie, rideId, source, userId) }
        }
    }

    /**
     * The user-id check returns before any thread starts, so a signed-out user gets the auth
     * message at once and actionInFlight is never raised.
     */
    fun respond(message: String?, onError: (String) -> Unit, onReload: () -> Unit) {
        if (currentUserId <= 0) {
            onError(app().getString(R.string.carpool_auth_required))
            return
        }
        actionInFlight = true
        val cookie = authRepo.resolveWebSessionCookie()
        thread {
            val result = runCatching {
                CarpoolApi.respondToRide(cookie, rideId, message, currentUserId)
            }
            result.onSuccess {
                mainHandler.post {
                    actionInFlight = false
                    // The flag is cleared before load() so the UI is usable again while the
                    // refreshed ride is still being fetched.
                    load()
                    onReload()
                }
            }.onFailure {
                mainHandler.post {
                    actionInFlight = false
                    // The thrown error is mapped to text, with the generic send-error string as
                    // the fallback and a separate string for auth failures.
                    onError(CarpoolErrorMessage.toUserMessage(it, app().getString(R.string.carpool_response_send_error), app().getString(R.string.carpool_auth_required)))
                }
            }
        }
    }

    /**
     * Unlike respond, this does not check currentUserId and passes it through as is.
     */
    fun cancelResponse(responseId: Long, onError: (String) -> Unit, onReload: () -> Unit) {
        actionInFlight = true
        val cookie = authRepo.resolveWebSessionCookie()
        thread {
            val result = runCatching {
                CarpoolApi.cancelRideResponse(cookie, responseId, currentUserId)
            }
            result.onSuccess {
                mainHandler.post {
                    actionInFlight = false
                    load()
                    onReload()
                }
            }.onFailure {
                mainHandler.post {
                    actionInFlight = false
                    onError(CarpoolErrorMessage.toUserMessage(it, app().getString(R.string.carpool_response_cancel_error), app().getString(R.string.carpool_auth_required)))
                }
            }
        }
    }

    /**
     * Rating and comment are sent unchanged; no range is enforced here.
     */
    fun rate(
        responseId: Long,
        rating: Int,
        comment: String?,
        onError: (String) -> Unit,
        onReload: () -> Unit
    ) {
        actionInFlight = true
        val cookie = authRepo.resolveWebSessionCookie()
        thread {
            val result = runCatching {
                CarpoolApi.createRideReview(cookie, responseId, rating, comment, currentUserId)
            }
            result.onSuccess {
                mainHandler.post {
                    actionInFlight = false
                    load()
                    onReload()
                }
            }.onFailure {
                mainHandler.post {
                    actionInFlight = false
                    onError(CarpoolErrorMessage.toUserMessage(it, app().getString(R.string.carpool_review_send_error), app().getString(R.string.carpool_auth_required)))
                }
            }
        }
    }

    fun loadOwnerResponses() {
        val cookie = authRepo.resolveWebSessionCookie()
        // With no session, both owner fields are cleared and no request is made.
        if (cookie.isNullOrBlank()) {
            ownerResponses = emptyList()
            ownerCounters = null
            return
        }
        thread {
            val result = runCatching {
                // Only the first page is requested, with a limit of 100 and an offset of 0, so
                // responses past the first 100 are never loaded here.
                CarpoolApi.fetchRideResponsesForOwner(cookie, rideId, currentUserId, 100, 0)
            }
            mainHandler.post {
                result.onSuccess {
                    ownerResponses = it.items
                    ownerCounters = it.counters
                }.onFailure {
                    // A failure clears the list and counters instead of keeping the previous ones.
                    ownerResponses = emptyList()
                    ownerCounters = null
                }
            }
        }
    }

    /**
     * restrict chooses both the endpoint and the success toast: true closes recruitment, false
     * resumes it.
     */
    fun restrictOrResume(restrict: Boolean, onToast: (String) -> Unit, onReload: () -> Unit) {
        val cookie = authRepo.resolveWebSessionCookie()
        if (cookie.isNullOrBlank()) {
            onToast(app().getString(R.string.carpool_auth_required))
            return
        }
        actionInFlight = true
        thread {
            val result = runCatching {
                if (restrict) CarpoolApi.restrictRide(cookie, rideId, currentUserId)
                else CarpoolApi.resumeRide(cookie, rideId, currentUserId)
            }
            result.onSuccess {
                mainHandler.post {
                    actionInFlight = false
                    onToast(app().getString(if (restrict) R.string.carpool_recruitment_closed else R.string.carpool_recruitment_resumed))
                    load()
                    onReload()
                }
            }.onFailure {
                mainHandler.post {
                    actionInFlight = false
                    onToast(CarpoolErrorMessage.toUserMessage(it, app().getString(R.string.carpool_responses_action_error), app().getString(R.string.carpool_auth_required)))
                }
            }
        }
    }

    /**
     * On success this calls onClosed instead of reloading. On failure it shows a fixed string
     * rather than a message mapped from the error.
     */
    fun closeRide(onToast: (String) -> Unit, onClosed: () -> Unit) {
        val cookie = authRepo.resolveWebSessionCookie()
        if (cookie.isNullOrBlank()) {
            onToast(app().getString(R.string.carpool_auth_required))
            return
        }
        actionInFlight = true
        thread {
            val result = runCatching { CarpoolApi.closeRide(cookie, rideId, currentUserId) }
            result.onSuccess {
                mainHandler.post {
                    actionInFlight = false
                    onToast(app().getString(R.string.carpool_closed))
                    onClosed()
                }
            }.onFailure {
                mainHandler.post {
                    actionInFlight = false
                    onToast(app().getString(R.string.carpool_close_ride_error))
                }
            }
        }
    }

    /**
     * The decision string goes to the server unchanged. Locally it only picks the toast: exactly
     * "accept" shows the accepted text, and any other value, such as "reject", shows the rejected
     * text.
     */
    fun decideResponse(responseId: Long, decision: String, onToast: (String) -> Unit, onReload: () -> Unit) {
        val cookie = authRepo.resolveWebSessionCookie()
        thread {
            val result = runCatching {
                CarpoolApi.decideRideResponse(cookie, responseId, decision, currentUserId)
            }
            result.onSuccess {
                mainHandler.post {
                    onToast(
                        if (decision == "accept") app().getString(R.string.carpool_response_accepted)
                        else app().getString(R.string.carpool_response_rejected)
                    )
                    load()
                    loadOwnerResponses()
                    onReload()
                }
            }.onFailure {
                mainHandler.post {
                    onToast(CarpoolErrorMessage.toUserMessage(it, app().getString(R.string.carpool_responses_action_error), app().getString(R.string.carpool_auth_required)))
                    // The owner list is refreshed even after a failure, so it shows the server's
                    // current statuses.
                    loadOwnerResponses()
                }
            }
        }
    }

    /**
     * Follows the same flow as decideResponse: one fixed success toast, and the owner list is
     * refreshed on both outcomes.
     */
    fun completeResponse(responseId: Long, onToast: (String) -> Unit, onReload: () -> Unit) {
        val cookie = authRepo.resolveWebSessionCookie()
        thread {
            val result = runCatching {
                CarpoolApi.completeRideResponse(cookie, responseId, currentUserId)
            }
            result.onSuccess {
                mainHandler.post {
                    onToast(app().getString(R.string.carpool_responses_status_completed))
                    load()
                    loadOwnerResponses()
                    onReload()
                }
            }.onFailure {
                mainHandler.post {
                    onToast(CarpoolErrorMessage.toUserMessage(it, app().getString(R.string.carpool_responses_action_error), app().getString(R.string.carpool_auth_required)))
                    loadOwnerResponses()
                }
            }
        }
    }

    /**
     * Short form used for every string lookup.
     */
    private fun app(): Application = getApplication()

    class Factory(
        private val application: Application,
        private val rideId: Long,
        private val currentUserId: Long,
        private val source: String
    ) : ViewModelProvider.Factory {
        // The requested modelClass is ignored and a RideDetailsViewModel is always built, so the
        // cast is unchecked and only matches when that class is requested.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RideDetailsViewModel(application, rideId, currentUserId, source) as T
        }
    }
}
