/*
 * Holds the delivery statistics screen state in a StateFlow and fills it with one fetch, started
 * from init on the IO dispatcher. The state starts out loading, with no stats and no error. A
 * successful fetch replaces the whole state, and a failed one copies it with loading off and a
 * message. The nested Factory lets a ViewModelProvider build this model with the extra userId
 * argument.
 */
package com.selnenix.vl.courier.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.CourierDeliveryStatsDto
import com.selnenix.vl.CourierMobileApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Loads the courier's rating, reviews and delivery totals once when created. */
class CourierRatingStatsViewModel(
    application: Application,
    private val userId: Int,
) : AndroidViewModel(application) {
    /**
     * Because loading starts true, the UI shows progress until the fetch below ends. stats stays
     * null when the fetch fails.
     */
    data class State(
        val stats: CourierDeliveryStatsDto? = null,
        val loading: Boolean = true,
        val error: String? = null,
    )

    /**
     * Only the init fetch writes this flow. Callers see it through state, typed as a StateFlow.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    init {
        // This runs once per view model instance. The class has no reload method, so a failed
        // fetch stays failed until a new instance is created.
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception becomes the error state. A null or blank message falls back to a fixed
            // text; for example, a message of " " yields the fallback.
            runCatching { CourierMobileApi.fetchDeliveryStats(userId) }
                .onSuccess { _state.value = State(stats = it, loading = false) }
                .onFailure { _state.value = _state.value.copy(loading = false, error = it.message?.takeIf(String::isNotBlank) ?: "Ошибка загрузки") }
        }
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Builds this view model whatever modelClass asks for, which is why the cast is unchecked.
         * Use the factory only to obtain CourierRatingStatsViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CourierRatingStatsViewModel(application, userId) as T
    }
}
