/*
 * Drives a bike-rental screen. It loads bikes, the user's rentals and categories into one hub
 * state, loads a single bike's detail on demand, and runs create, take, cancel and return actions
 * against BikeRentalApi. Network calls run on Dispatchers.IO, and results are written back into
 * StateFlows, while one-off messages go out through the events flow. Create, take, cancel and
 * return share the submitting flag, so only one of them is in flight at a time, and each success
 * reloads the hub. Photos are uploaded first, and the strings they return are passed to the action
 * call.
 */
package com.selnenix.vl.courier.rental

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.BikeRentalApi
import com.selnenix.vl.BikeRentalBikeDto
import com.selnenix.vl.BikeRentalCancelPreviewDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * userId is passed to every BikeRentalApi call made here, including photo uploads.
 */
class RentalViewModel(application: Application, val userId: Int) : AndroidViewModel(application) {

    private val _hub = MutableStateFlow<RentalHubState>(RentalHubState.Loading)
    val hub: StateFlow<RentalHubState> = _hub

    private val _bikeDetail = MutableStateFlow<BikeRentalBikeDto?>(null)
    val bikeDetail: StateFlow<BikeRentalBikeDto?> = _bikeDetail

    private var bikeJob: Job? = null

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting

    /**
     * The four extra slots let tryEmit return without suspending while messages wait for
     * collectors. There is no replay, so a message emitted while nothing collects is not kept for
     * later subscribers.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val events: SharedFlow<String> = _events

    init {
        load()
    }

    fun load() {
        _hub.value = RentalHubState.Loading
        // The three fetches run one after another in a single block. Any one failing turns the
        // whole hub into Error, so Content never holds a partial set.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                Triple(
                    BikeRentalApi.fetchBikes(userId),
                    BikeRentalApi.fetchMyRentals(userId),
                    BikeRentalApi.fetchCategories(userId)
                )
            }.onSuccess { (bikes, rentals, categories) ->
                _hub.value = RentalHubState.Content(bikes, rentals, categories)
            }.onFailure {
                // A null or blank exception message falls back to the default text.
                _hub.value = RentalHubState.Error(it.message?.ifBlank { "Ошибка загрузки" } ?: "Ошибка загрузки")
            }
        }
    }

    fun loadBike(bikeId: Int) {
        _bikeDetail.value = null
        // Cancelling the previous job, together with the isActive checks below, keeps a slower
        // earlier response from overwriting the detail of a newer bikeId.
        bikeJob?.cancel()
        bikeJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching { BikeRentalApi.fetchBike(bikeId, userId) }
                .onSuccess { if (isActive) _bikeDetail.value = it }
                .onFailure {
                    if (isActive) _events.tryEmit(it.message?.ifBlank { "Не удалось загрузить единицу проката" } ?: "Не удалось загрузить единицу проката")
                }
        }
    }

    fun submitCreate(
        bikeId: Int,
        plannedStartMs: Long,
        plannedEndMs: Long,
        lat: Double?,
        lng: Double?,
        note: String?,
        photos: List<ByteArray>,
        onSuccess: () -> Unit
    ) {
        // The check and the set both run synchronously on the caller's thread, so a second tap
        // made while a submit is running is ignored, not queued.
        if (_submitting.value) return
        _submitting.value = true
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val tokens = uploadAll(photos)
                    BikeRentalApi.createRental(userId, bikeId, plannedStartMs, plannedEndMs, lat, lng, note, tokens)
                }
            }
            // The flag is cleared before the result is inspected, so success and failure both
            // release it.
            _submitting.value = false
            result.onSuccess { rental ->
                _events.tryEmit(if (rental.status == "BOOKED") "Забронировано" else "Взято в аренду")
                load()
                onSuccess()
            }.onFailure {
                _events.tryEmit(humanError(it))
            }
        }
    }

    fun submitTake(rentalId: Int, lat: Double?, lng: Double?, note: String?, photos: List<ByteArray>, onSuccess: () -> Unit) {
        if (_submitting.value) return
        _submitting.value = true
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val tokens = uploadAll(photos)
                    BikeRentalApi.takeRental(rentalId, userId, lat, lng, note, tokens)
                }
            }
            _submitting.value = false
            result.onSuccess {
                _events.tryEmit("Взято в аренду")
                load()
                onSuccess()
            }.onFailure {
                _events.tryEmit(humanError(it))
            }
        }
    }

    /**
     * This does not use the submitting flag. The preview reaches the caller only through onResult,
     * and failures go to events.
     */
    fun previewCancel(rentalId: Int, onResult: (BikeRentalCancelPreviewDto) -> Unit) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { BikeRentalApi.cancelPreview(rentalId, userId) }
            }.onSuccess { onResult(it) }
                .onFailure { _events.tryEmit(humanError(it)) }
        }
    }

    fun cancelBooking(rentalId: Int) {
        if (_submitting.value) return
        _submitting.value = true
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) { BikeRentalApi.cancelRental(rentalId, userId) }
            }
            _submitting.value = false
            result.onSuccess { resp ->
                val penalty = resp.cancelPenaltyTokens ?: 0
                _events.tryEmit(
                    if (penalty > 0) "Бронь отменена. Штраф: $penalty кристаллов"
                    else "Бронь отменена"
                )
                load()
            }.onFailure {
                _events.tryEmit(humanError(it))
            }
        }
    }

    fun submitReturn(
        rentalId: Int,
        lat: Double?,
        lng: Double?,
        note: String?,
        photos: List<ByteArray>,
        onSuccess: () -> Unit
    ) {
        if (_submitting.value) return
        _submitting.value = true
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    val tokens = uploadAll(photos)
                    BikeRentalApi.returnRental(rentalId, userId, lat, lng, note, tokens)
                }
            }
            _submitting.value = false
            result.onSuccess {
                _events.tryEmit("Возвращено")
                load()
                onSuccess()
            }.onFailure {
                _events.tryEmit(humanError(it))
            }
        }
    }

    /**
     * Uploads run one by one, in list order. An exception from any upload propagates out of the
     * caller's runCatching, so the rental call is never made. Names look like br_<millis>_0.jpg,
     * and the index keeps them distinct within one batch.
     */
    private fun uploadAll(photos: List<ByteArray>): List<String> {
        return photos.mapIndexed { index, bytes ->
            BikeRentalApi.uploadPhoto(
                userId,
                "br_${System.currentTimeMillis()}_$index.jpg",
                "image/jpeg",
                bytes
            )
        }
    }

    // Pulls the quoted value following a "message" key out of an error body, if present.
    private fun humanError(error: Throwable): String {
        val raw = error.message?.ifBlank { "Не удалось выполнить операцию" } ?: "Не удалось выполнить операцию"
        val marker = raw.indexOf("\"message\"")
        if (marker >= 0) {
            // Adding 9 skips the quoted key itself. For raw {"message":"Busy"}, tail is :"Busy"},
            // first is 1, second is 6, and Busy is returned.
            val tail = raw.substring(marker + 9)
            val first = tail.indexOf('"')
            val second = if (first >= 0) tail.indexOf('"', first + 1) else -1
            if (first >= 0 && second > first) {
                return tail.substring(first + 1, second)
            }
        }
        // If there is no key, or no closing quote after it, the whole message is returned
        // unchanged.
        return raw
    }

    class Factory(
        private val application: Application,
        private val userId: Int
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this always builds a RentalViewModel, whatever modelClass
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return RentalViewModel(application, userId) as T
        }
    }
}
