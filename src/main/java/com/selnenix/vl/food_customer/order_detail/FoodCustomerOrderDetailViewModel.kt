/*
 * Drives the customer's order detail screen by loading one order for a user and order id into a
 * StateFlow of Loading, Content or Error states. The initial load and explicit refresh replace the
 * state outright. Silent fetches from resume and polling only patch an existing Content, and they
 * stand aside while a cancel is in flight. Cancellation is checked locally against the order
 * status first, and a failed cancel re-fetches the order so the screen shows the server's current
 * status. For delivery orders, each new status pair rebinds the call controller, which onResume
 * and onPause start and stop together with the poll loop.
 */
package com.selnenix.vl.food_customer.order_detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodCustomerErrorUi
import com.selnenix.vl.FoodCustomerOrderDto
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.ordercall.OrderCallController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FoodCustomerOrderDetailViewModel(
    application: Application,
    private val userId: Int,
    val orderId: Int,
) : AndroidViewModel(application) {
    private val authRepository by lazy { AuthRepositoryImpl(application) }

    private val _uiState = MutableStateFlow<FoodCustomerOrderDetailUiState>(FoodCustomerOrderDetailUiState.Loading)
    val uiState: StateFlow<FoodCustomerOrderDetailUiState> = _uiState
    private var pollJob: Job? = null
    private var resumedOnce = false
    val orderCall = OrderCallController(application, viewModelScope)
    private var orderCallBoundStatus: String? = null

    init {
        // Auth is synced before load() issues its first fetch, and cancelOrder repeats the sync
        // before its own request.
        FoodMobileApi.syncSignedAuth(authRepository)
        load()
    }

    fun refresh() {
        (_uiState.value as? FoodCustomerOrderDetailUiState.Content)?.let {
            _uiState.value = it.copy(isRefreshing = true)
        }
        load()
    }

    fun onResume() {
        // The first resume follows the init load, so it skips fetching; later resumes fetch
        // silently to pick up changes made while paused.
        if (resumedOnce) refreshSilently() else resumedOnce = true
        startPolling()
        orderCall.onResume()
    }

    fun onPause() {
        // Nulling the job after cancelling lets the next startPolling launch a fresh loop.
        pollJob?.cancel()
        pollJob = null
        orderCall.onPause()
    }

    fun startOrderCall() {
        orderCall.startCall()
    }

    private fun syncOrderCall(dto: FoodCustomerOrderDto) {
        // A null fulfillment method counts as not delivery, so such orders never bind the call
        // controller.
        val delivery = (dto.fulfillmentMethod ?: "").trim().equals("delivery", ignoreCase = true)
        if (!delivery) return
        // Rebind the call only when the order/delivery status pair changes.
        val key = "${dto.status.trim().lowercase()}:${dto.deliveryStatus?.trim()?.lowercase()}"
        // Example: status " Accepted " with a null deliveryStatus gives "accepted:null", so a
        // later poll with the same values returns here.
        if (orderCallBoundStatus == key) return
        orderCallBoundStatus = key
        orderCall.bind(OrderCallRef.FoodOrder(orderId))
    }

    private fun startPolling() {
        // This guard keeps repeated onResume calls from starting a second loop.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll fetch happens 15 s after resume.
                delay(POLL_INTERVAL_MS)
                val content = _uiState.value as? FoodCustomerOrderDetailUiState.Content
                if (content != null) {
                    // A closed order ends the loop until the next onResume; while the state is
                    // Loading or Error the loop only waits.
                    if (content.order.status.trim().lowercase() in CLOSED_STATUSES) break
                    fetchSilently()
                }
            }
        }
    }

    private fun refreshSilently() {
        viewModelScope.launch { fetchSilently() }
    }

    private suspend fun fetchSilently() {
        // Unlike load(), bad ids here return quietly without setting an Error state.
        if (userId <= 0 || orderId <= 0) return
        val dto = runCatching {
            withContext(Dispatchers.IO) { FoodMobileApi.fetchOrderById(userId, orderId) }
        }.getOrNull() ?: return
        val content = _uiState.value as? FoodCustomerOrderDetailUiState.Content ?: return
        // The state is re-read after the fetch, and a pending cancel wins, so a poll result cannot
        // overwrite isCancelling before cancelOrder writes its outcome.
        if (content.isCancelling) return
        _uiState.value = content.copy(order = dto, isRefreshing = false)
        syncOrderCall(dto)
    }

    fun cancelOrder() {
        val content = _uiState.value as? FoodCustomerOrderDetailUiState.Content ?: return
        val status = content.order.status.trim().lowercase()
        // Only "new" and "accepted" (after trim and lowercase) may be cancelled; any other status
        // gets a message and no request is sent.
        if (status !in CUSTOMER_CANCEL_STATUSES) {
            _uiState.value = content.copy(
                statusMessage = getApplication<Application>().getString(R.string.food_customer_order_cancel_not_allowed),
            )
            return
        }
        _uiState.value = content.copy(isCancelling = true, statusMessage = null)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    FoodMobileApi.syncSignedAuth(authRepository)
                    FoodMobileApi.cancelOrder(userId, orderId)
                }
            }.onSuccess { dto ->
                _uiState.value = FoodCustomerOrderDetailUiState.Content(
                    order = dto,
                    statusMessage = getApplication<Application>().getString(R.string.food_customer_order_cancel_success),
                )
            }.onFailure { e ->
                val refreshed = runCatching {
                    withContext(Dispatchers.IO) { FoodMobileApi.fetchOrderById(userId, orderId) }
                }.getOrNull()
                // The re-fetched order is preferred over the pre-cancel snapshot, and the original
                // cancel error is shown either way.
                _uiState.value = FoodCustomerOrderDetailUiState.Content(
                    order = refreshed ?: content.order,
                    isCancelling = false,
                    statusMessage = FoodCustomerErrorUi.message(getApplication(), e),
                )
            }
        }
    }

    private fun load() {
        // Non-positive ids are rejected before any network call.
        if (userId <= 0 || orderId <= 0) {
            _uiState.value = FoodCustomerOrderDetailUiState.Error(
                getApplication<Application>().getString(R.string.food_customer_bad_order_context),
            )
            return
        }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { FoodMobileApi.fetchOrderById(userId, orderId) }
            }.onSuccess { dto ->
                _uiState.value = FoodCustomerOrderDetailUiState.Content(order = dto, isRefreshing = false)
                syncOrderCall(dto)
            }.onFailure { e ->
                _uiState.value = FoodCustomerOrderDetailUiState.Error(FoodCustomerErrorUi.message(getApplication(), e))
            }
        }
    }

    /**
     * The getter reads the profile on every access and yields null when there is no profile.
     */
    val fallbackTimezone: String?
        get() = authRepository.getCurrentProfile()?.serviceCityTimezone

    companion object {
        private const val POLL_INTERVAL_MS = 15_000L
        private val CUSTOMER_CANCEL_STATUSES = setOf("new", "accepted")
        /**
         * These are compared after trim and lowercase, and reaching any of them stops polling.
         */
        private val CLOSED_STATUSES = setOf(
            "completed",
            "canceled_by_customer",
            "canceled_by_seller",
            "canceled_by_admin",
        )
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val orderId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked, so this factory returns this view model whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FoodCustomerOrderDetailViewModel(application, userId, orderId) as T
        }
    }
}
