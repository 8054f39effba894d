/*
 * Runs a customer's catalog screen for one storefront. It fetches the storefront, its products and
 * its bundles off the main thread, adds the cart quantities read from FoodCartStore, and publishes
 * the result as one immutable state through uiState. Cart edits are written to FoodCartStore
 * first, and the subtotal is then recomputed from the stored lines. A separate coroutine counts
 * the user's active orders every 30 seconds; onPause stops it and onResume restarts it after
 * rereading the cart.
 */
package com.selnenix.vl.food_customer.catalog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodCartStore
import com.selnenix.vl.FoodCustomerErrorUi
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodMobileApiHttpException
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FoodCustomerCatalogViewModel(
    application: Application,
    val userId: Int,
    private val storefrontId: Int,
    val storefrontTitle: String,
) : AndroidViewModel(application) {

    /**
     * Created on first use, which happens at once in init through syncSignedAuth.
     */
    private val authRepository by lazy { AuthRepositoryImpl(application) }
    private val _uiState = MutableStateFlow<FoodCustomerCatalogUiState>(FoodCustomerCatalogUiState.Loading)
    val uiState: StateFlow<FoodCustomerCatalogUiState> = _uiState
    /**
     * Holds the only polling loop this view model tracks; startOrdersPolling cancels it before
     * replacing it, so a second loop is never started alongside.
     */
    private var ordersPollingJob: Job? = null

    init {
        // Runs before load and the polling loop send their first requests.
        FoodMobileApi.syncSignedAuth(authRepository)
        load()
        startOrdersPolling()
    }

    fun onResume() {
        // Rereads quantities, subtotal and bundle count from FoodCartStore, since the cart may
        // have changed while the screen was paused; does nothing while Loading or Error.
        val current = _uiState.value as? FoodCustomerCatalogUiState.Content ?: return
        _uiState.value = current.copy(
            quantities = FoodCartStore.loadQuantities(getApplication(), userId, storefrontId),
            cartSubtotalAmount = cartSubtotal(current.products),
            bundleCartItemCount = FoodCartStore.loadBundleLines(getApplication(), userId, storefrontId).sumOf { it.quantity },
        )
        // If the init loop is still running, it is cancelled and replaced, and the new loop
        // fetches the count again right away.
        startOrdersPolling()
    }

    fun onPause() {
        ordersPollingJob?.cancel()
        ordersPollingJob = null
    }

    fun setQuantity(productId: Int, quantity: Int) {
        val current = _uiState.value as? FoodCustomerCatalogUiState.Content ?: return
        // Edits are ignored when the storefront cannot take orders now.
        if (!current.canOrderNow) return
        // Must run before cartSubtotal, which reads its lines back from the store.
        FoodCartStore.setQuantity(getApplication(), userId, storefrontId, productId, quantity)
        val nextQuantities = current.quantities.toMutableMap().apply {
            // Zero or a negative quantity drops the key; for example, setQuantity(7, 0) removes
            // product 7.
            if (quantity <= 0) remove(productId) else put(productId, quantity)
        }
        _uiState.value = current.copy(
            quantities = nextQuantities,
            cartSubtotalAmount = cartSubtotal(current.products),
        )
    }

    /**
     * The cart's sum as the cart screen counts it: a line the cards added has no price stored yet,
     * so it counts at its product's price.
     */
    private fun cartSubtotal(products: List<FoodPublicProductDto>): Int =
        FoodCartStore.loadLines(getApplication(), userId, storefrontId).sumOf { line ->
            (line.unitPrice.takeIf { it > 0 } ?: products.firstOrNull { it.id == line.productId }?.price ?: 0) * line.quantity
        } + FoodCartStore.loadBundleLines(getApplication(), userId, storefrontId).sumOf { it.unitPrice * it.quantity }

    fun selectCategory(categoryId: Int?) {
        val current = _uiState.value as? FoodCustomerCatalogUiState.Content ?: return
        _uiState.value = current.copy(selectedCategoryId = categoryId)
    }

    fun refresh() {
        // An Error state has no content to keep, so it goes back to Loading. A Content state stays
        // visible with isRefreshing set.
        if (_uiState.value is FoodCustomerCatalogUiState.Error) {
            _uiState.value = FoodCustomerCatalogUiState.Loading
            load()
            return
        }
        val current = _uiState.value as? FoodCustomerCatalogUiState.Content ?: return
        _uiState.value = current.copy(isRefreshing = true)
        load()
    }

    private fun load() {
        // The three requests run one after another on IO, each wrapped on its own so that one
        // failure does not skip the rest.
        viewModelScope.launch(Dispatchers.IO) {
            val storefrontResult = runCatching { FoodMobileApi.fetchStorefrontById(storefrontId) }
            val productsResult = runCatching { FoodMobileApi.fetchProducts(storefrontId) }
            val bundlesResult = runCatching { FoodMobileApi.fetchBundles(storefrontId) }
            withContext(Dispatchers.Main) {
                // A failed storefront or products request makes the whole screen an Error, and a
                // 404 on the storefront gets its own message. A failed bundles request only leaves
                // the bundles list empty.
                if (storefrontResult.isFailure) {
                    val error = storefrontResult.exceptionOrNull()!!
                    _uiState.value = FoodCustomerCatalogUiState.Error(
                        if (error is FoodMobileApiHttpException && error.code == 404) {
                            "Витрина больше недоступна. Вернитесь назад и выберите другую точку."
                        } else {
                            FoodCustomerErrorUi.message(getApplication(), error)
                        },
                    )
                    return@withContext
                }
                if (productsResult.isFailure) {
                    _uiState.value = FoodCustomerCatalogUiState.Error(
                        FoodCustomerErrorUi.message(getApplication(), productsResult.exceptionOrNull()!!),
                    )
                    return@withContext
                }
                val storefront = storefrontResult.getOrThrow()
                val products = productsResult.getOrThrow()
                val bundles = bundlesResult.getOrElse { emptyList() }
                val quantities = FoodCartStore.loadQuantities(getApplication(), userId, storefrontId)
                // Read when the load completes, so the selected category and the active orders
                // count carry over from the current content. On the first load they start as null
                // and 0.
                val current = _uiState.value as? FoodCustomerCatalogUiState.Content
                val selectedCategoryId = current?.selectedCategoryId
                _uiState.value = FoodCustomerCatalogUiState.Content(
                    storefront = storefront,
                    products = products,
                    bundles = bundles,
                    // Keep the selected category only if it still has products after reloading.
                    selectedCategoryId = selectedCategoryId?.takeIf { id -> products.any { it.categoryId == id } },
                    quantities = quantities,
                    cartSubtotalAmount = cartSubtotal(products),
                    bundleCartItemCount = FoodCartStore.loadBundleLines(getApplication(), userId, storefrontId).sumOf { it.quantity },
                    activeOrdersCount = current?.activeOrdersCount ?: 0,
                    isRefreshing = false,
                )
            }
        }
    }

    private fun startOrdersPolling() {
        // A userId of zero or below never polls, and onResume cannot start a loop for it either.
        if (userId <= 0) return
        ordersPollingJob?.cancel()
        // Fetches once at once, then every ORDERS_POLL_INTERVAL_MS. The loop stops only when it is
        // cancelled or viewModelScope is cleared.
        ordersPollingJob = viewModelScope.launch {
            loadActiveOrdersCount()
            while (true) {
                delay(ORDERS_POLL_INTERVAL_MS)
                loadActiveOrdersCount()
            }
        }
    }

    private suspend fun loadActiveOrdersCount() {
        if (userId <= 0) return
        // A failed request leaves the last shown count unchanged.
        val orders = runCatching {
            withContext(Dispatchers.IO) { FoodMobileApi.fetchOrders(userId, "all") }
        }.getOrNull() ?: return
        // Statuses are trimmed and lowercased first, so " Ready " counts as "ready".
        val count = orders.count { it.status.trim().lowercase() in ACTIVE_ORDER_STATUSES }
        // A count that arrives while the state is Loading or Error is discarded, and the next poll
        // tries again.
        val current = _uiState.value as? FoodCustomerCatalogUiState.Content ?: return
        _uiState.value = current.copy(activeOrdersCount = count)
    }

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val storefrontId: Int,
        private val storefrontTitle: String,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds this view model whatever modelClass asks for; the unchecked cast relies on
            // the caller requesting this class.
            return FoodCustomerCatalogViewModel(application, userId, storefrontId, storefrontTitle) as T
        }
    }

    companion object {
        /**
         * Thirty seconds between active-order counts.
         */
        private const val ORDERS_POLL_INTERVAL_MS = 30_000L
        /**
         * Only these four statuses count toward activeOrdersCount, and they are compared after
         * trimming and lowercasing.
         */
        private val ACTIVE_ORDER_STATUSES = setOf("new", "accepted", "preparing", "ready")
    }
}
