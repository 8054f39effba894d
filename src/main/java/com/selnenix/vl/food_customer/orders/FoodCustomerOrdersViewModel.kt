/*
 * Holds the customer's order list as a StateFlow that starts in Loading and becomes Content or
 * Error once a fetch of all orders for the given user id finishes on the IO dispatcher. Before the
 * first load, init syncs signed auth from the auth repository. The screen is expected to pair
 * onResume with onPause: onResume refetches on every return after the first one and starts a
 * 20-second poll, and onPause cancels that poll. Poll ticks and resume refetches go through
 * fetchSilently, which only replaces existing Content and drops errors, while load can also show
 * Error.
 */
package com.selnenix.vl.food_customer.orders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodCustomerErrorUi
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FoodCustomerOrdersViewModel(
    application: Application,
    private val userId: Int
) : AndroidViewModel(application) {

    private val authRepository by lazy {
        AuthRepositoryImpl(application)
    }

    private val _uiState = MutableStateFlow<FoodCustomerOrdersUiState>(FoodCustomerOrdersUiState.Loading)
    val uiState: StateFlow<FoodCustomerOrdersUiState> = _uiState
    /**
     * Read again from the current profile on each access, and null when there is no profile or no
     * timezone.
     */
    val fallbackTimezone: String? get() = authRepository.getCurrentProfile()?.serviceCityTimezone

    /**
     * Set only while a poll loop started by onResume is kept; onPause clears it so the next
     * onResume launches a fresh loop.
     */
    private var pollJob: Job? = null

    init {
        FoodMobileApi.syncSignedAuth(authRepository)
        load()
    }

    /** Whether onResume has already been called once. */
    private var resumedOnce = false

    /**
     * Refetches once when the screen is resumed again and (re)starts the regular 20s poll.
     */
    fun onResume() {
        // Skip the very first onResume: init{} already loaded. Only refresh when returning.
        if (resumedOnce) {
            viewModelScope.launch { fetchSilently() }
        } else {
            resumedOnce = true
        }
        // This guard stops repeated onResume calls from stacking a second poll loop.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes before the check, so the first poll fetch happens 20000 ms after
                // resume rather than at once.
                delay(POLL_INTERVAL_MS)
                // Only fetch while there is at least one order that is not in a closed status.
                val current = _uiState.value
                // Statuses are trimmed and lowercased before the lookup, so " Completed" counts as
                // closed. If every order is closed the tick skips the fetch, and Loading or Error
                // states never poll.
                if (current is FoodCustomerOrdersUiState.Content &&
                    current.orders.any { it.status.trim().lowercase() !in CLOSED_STATUSES }
                ) {
                    fetchSilently()
                }
            }
        }
    }

    fun onPause() {
        pollJob?.cancel()
        pollJob = null
    }

    /** Background refresh that never shows the full-screen spinner and swallows errors. */
    private suspend fun fetchSilently() {
        // Mirrors the guard in load, but leaves the state untouched instead of setting Error.
        if (userId <= 0) return
        val result = runCatching {
            withContext(Dispatchers.IO) { FoodMobileApi.fetchOrders(userId, "all") }
        }
        val orders = result.getOrNull() ?: return
        // Only overwrite real content — never clobber a loading/error screen from a tick.
        if (_uiState.value is FoodCustomerOrdersUiState.Content) {
            _uiState.value = FoodCustomerOrdersUiState.Content(orders = orders, isRefreshing = false)
        }
    }

    fun refresh() {
        val current = _uiState.value
        if (current is FoodCustomerOrdersUiState.Content) {
            // Keeps the current list visible with a refreshing flag. From Loading or Error the
            // state stays as it is until load finishes, and a failed load replaces Content with
            // Error.
            _uiState.value = current.copy(isRefreshing = true)
        }
        load()
    }

    private fun load() {
        // A non-positive userId skips the network and shows the sign-in-needed message.
        if (userId <= 0) {
            _uiState.value = FoodCustomerOrdersUiState.Error(getApplication<Application>().getString(R.string.food_customer_need_auth))
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    FoodMobileApi.fetchOrders(userId, "all")
                }
            }
            result
                .onSuccess { orders ->
                    _uiState.value = FoodCustomerOrdersUiState.Content(orders = orders, isRefreshing = false)
                }
                .onFailure { error ->
                    _uiState.value = FoodCustomerOrdersUiState.Error(
                        FoodCustomerErrorUi.message(getApplication<Application>(), error)
                    )
                }
        }
    }

    /**
     * Passes application and userId to the constructor and returns this ViewModel through an
     * unchecked cast, whatever modelClass is asked for.
     */
    class Factory(
        private val application: Application,
        private val userId: Int
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodCustomerOrdersViewModel(application, userId) as T
    }

    companion object {
        private const val POLL_INTERVAL_MS = 20_000L

        /** Order statuses treated as closed; orders in them do not trigger polling. */
        private val CLOSED_STATUSES = setOf(
            "completed",
            "canceled_by_customer",
            "canceled_by_seller",
            "canceled_by_admin"
        )
    }
}
