/*
 * Polls the courier track of one delivery and exposes it as a screen state made of status text and
 * a JSON payload. start launches a loop on the IO dispatcher that fetches the track through
 * FoodSellerApi. Each result is turned into display values by DeliveryTrackUiFactory on the main
 * thread, and the loop then waits before the next round. start, stop and onCleared share the
 * single job field, so at most one loop runs, and the loop is cancelled when the view model is
 * cleared.
 */
package com.selnenix.vl.food_seller.deliveries

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val TRACK_POLL_MS = 15_000L
/**
 * Initial payload before any fetch: tracking not started, with no points or markers.
 */
private const val EMPTY_PAYLOAD = """{"tracking_started":false,"points":[],"markers":[]}"""

class FoodSellerDeliveryTrackViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
    private val deliveryId: Int,
    private val timezone: String,
) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(
        TrackScreenUi(
            statusText = application.getString(R.string.food_seller_delivery_track_loading),
            payloadJson = EMPTY_PAYLOAD,
        ),
    )
    val ui: StateFlow<TrackScreenUi> = _ui
    private var job: Job? = null

    fun start() {
        // Repeat calls while a loop is running do nothing.
        if (job?.isActive == true) return
        // If any id is non-positive, no loop starts and the status keeps the loading text.
        if (userId <= 0 || organizationId <= 0 || deliveryId <= 0) return
        job = viewModelScope.launch(Dispatchers.IO) {
            // Fetches at once, then every 15 seconds. The loop stops after a failed fetch or once
            // the built track is no longer active.
            while (isActive && fetchOnce()) {
                delay(TRACK_POLL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun fetchOnce(): Boolean {
        val runCatching = runCatching {
            FoodSellerApi.fetchCourierRequestDeliveryTrack(
                organizationId = organizationId,
                requestId = deliveryId,
                userId = userId,
            )
        }
        return withContext(Dispatchers.Main) {
            // On failure only the status text changes, so the last payload stays on screen.
            if (runCatching.isFailure) {
                _ui.value = _ui.value.copy(
                    statusText = getApplication<Application>()
                                                    .getString(R.string.food_seller_delivery_track_error),
                )
                false
            } else {
                val dto = runCatching.getOrThrow()
                val ui = DeliveryTrackUiFactory.build(
                    context = getApplication(),
                    track = dto,
                    fallbackTimezone = timezone,
                )
                _ui.value = TrackScreenUi(ui.statusText, ui.payloadJson)
                // This flag decides whether polling continues.
                ui.isActive
            }
        }
    }

    override fun onCleared() {
        stop()
        super.onCleared()
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val deliveryId: Int,
        private val timezone: String,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this view model is returned whatever class is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodSellerDeliveryTrackViewModel(
                application = application,
                userId = userId,
                organizationId = organizationId,
                deliveryId = deliveryId,
                timezone = timezone,
            ) as T
    }
}
