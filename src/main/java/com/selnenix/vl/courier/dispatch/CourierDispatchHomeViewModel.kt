/*
 * Holds the courier dispatch home screen state for one user and publishes it through one state
 * flow. Construction starts a load that fetches the summary, volunteer requests, planned requests
 * and photo checks in parallel on the IO dispatcher. refresh reuses that load path, and each new
 * load cancels the previous job. On failure, the lists already shown stay and only an error
 * message is set.
 */
package com.selnenix.vl.courier.dispatch

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierErrorUi
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CourierDispatchHomeViewModel(
    application: Application,
    val userId: Int,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(CourierDispatchHomeState())
    val state: StateFlow<CourierDispatchHomeState> = _state
    private var loadJob: Job? = null

    init {
        load()
    }

    fun selectTab(tab: CourierDispatchTab) {
        _state.value = _state.value.copy(tab = tab)
    }

    fun refresh() {
        val current = _state.value
        // Refresh is ignored while the first load or another refresh is running, so work in flight
        // is not restarted.
        if (current.isLoading || current.isRefreshing) return
        _state.value = current.copy(isRefreshing = true)
        load()
    }

    private fun load() {
        // Cancelling first means an older, slower response cannot overwrite a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val summary = async { CourierMobileApi.fetchDispatchSummary(userId) }
                    val volunteers = async { CourierMobileApi.fetchDispatchRequests(userId, "volunteers").items }
                    val planned = async { CourierMobileApi.fetchDispatchRequests(userId, "planned").items }
                    val photoChecks = async { CourierMobileApi.fetchDispatchPhotoChecks(userId) }
                    // Fields not set here come from the state read before the awaits. Tab and
                    // flags are replaced in onSuccess.
                    _state.value.copy(
                        summary = summary.await(),
                        volunteers = volunteers.await(),
                        planned = planned.await(),
                        photoChecks = photoChecks.await(),
                    )
                }
            }.onSuccess { loaded ->
                val nextTab = if (_state.value.isLoading && loaded.volunteers.isEmpty()) {
                    // Only on the first load with no volunteer requests is the first nonempty tab
                    // chosen, photo checks before planned. For example, 0 volunteers, 0 photo
                    // checks and 3 planned selects PLANNED. Later loads keep the current tab.
                    when {
                        loaded.photoChecks.isNotEmpty() -> CourierDispatchTab.PHOTO_CHECKS
                        loaded.planned.isNotEmpty() -> CourierDispatchTab.PLANNED
                        else -> _state.value.tab
                    }
                } else {
                    _state.value.tab
                }
                _state.value = loaded.copy(
                    tab = nextTab,
                    isLoading = false,
                    isRefreshing = false,
                    error = null,
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = CourierErrorUi.message(getApplication(), error),
                )
            }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not checked; this factory always builds CourierDispatchHomeViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CourierDispatchHomeViewModel(application, userId) as T
        }
    }
}
