package com.selnenix.vl.food_seller.storefront

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerStorefrontDto
import com.selnenix.vl.FoodSellerStorefrontShared
import com.selnenix.vl.FoodStorefrontUi
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FoodSellerStorefrontViewModel(
    application: Application,
    val userId: Int,
    private val organizationId: Int,
    private val organizationName: String,
) : AndroidViewModel(application) {
    private val authRepository by lazy { AuthRepositoryImpl(application) }
    private val _uiState = MutableStateFlow<FoodSellerStorefrontUiState>(FoodSellerStorefrontUiState.Loading)
    val uiState: StateFlow<FoodSellerStorefrontUiState> = _uiState
    /**
     * trySend never suspends. Each message reaches only one collector, and a message is dropped if
     * the buffer is full.
     */
    private val _errors = Channel<String>(Channel.BUFFERED)
    val errors: Flow<String> = _errors.receiveAsFlow()

    fun load() {
        // Non-positive ids can't address a storefront, so no request is made.
        if (userId <= 0 || organizationId <= 0) {
            _uiState.value = FoodSellerStorefrontUiState.Error(string(R.string.food_seller_bad_context))
            return
        }
        // Captured before launching so a refresh keeps the current screen, and a
        // failed refresh reports through errors instead of replacing the content with an Error
        // state.
        val keepContent = _uiState.value as? FoodSellerStorefrontUiState.Content
        if (keepContent == null) {
            _uiState.value = FoodSellerStorefrontUiState.Loading
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Fetched once and reused for the finance call, which needs the bearer token and
            // session cookie.
            val auth = FoodSellerApi.syncSignedAuth(authRepository)
            // Only the storefront call decides success or failure. Finance, counters and the
            // finance rule fall back to null or 0, so their failures never block the screen.
            val storefrontResult = runCatching { FoodSellerApi.getStorefront(organizationId, userId) }
            val finance = runCatching {
                FoodSellerApi.getOrganizationFinance(
                    organizationId = organizationId,
                    userId = userId,
                    bearerToken = auth.bearerToken,
                    sessionCookie = auth.sessionCookie,
                )
            }.getOrNull()
            val newsUnread = runCatching {
                FoodSellerApi.fetchNews(organizationId, userId, 1).unread
            }.getOrDefault(0)
            val notificationsUnread = runCatching {
                FoodSellerApi.fetchNotificationUnreadCount(organizationId, userId)
            }.getOrDefault(0)
            val financeRule = runCatching {
                FoodSellerApi.fetchActiveFinanceRule(organizationId, userId)
            }.getOrNull()
            // State and channel updates happen on Main after all IO calls finish.
            withContext(Dispatchers.Main) {
                storefrontResult.onSuccess { loaded ->
                    val fromServer = loaded != null
                    // A successful null result means no storefront exists yet. A local draft is
                    // shown with exists = false until the first save.
                    val storefront = loaded ?: draft()
                    _uiState.value = FoodSellerStorefrontUiState.Content(
                        storefront = storefront,
                        exists = fromServer,
                        finance = finance,
                        financeRule = financeRule,
                        newsUnread = newsUnread,
                        notificationsUnread = notificationsUnread,
                        nextOpeningText = openingText(storefront),
                        isSaving = false,
                        activeSheet = currentContent()?.activeSheet,
                    )
                }.onFailure { error ->
                    if (keepContent != null) {
                        _errors.trySend(error.message ?: string(R.string.food_seller_network_error))
                    } else {
                        _uiState.value = FoodSellerStorefrontUiState.Error(
                            error.message ?: string(R.string.food_seller_network_error),
                        )
                    }
                }
            }
        }
    }

    fun openSheet(sheet: StorefrontSheet) = updateContent { it.copy(activeSheet = sheet) }

    fun closeSheet() = updateContent { it.copy(activeSheet = null) }

    fun toggleOpen() {
        val content = currentContent() ?: return
        // An inactive storefront can't be opened or closed.
        if (!content.storefront.isActive) return
        save(content.storefront.copy(isOpen = !content.storefront.isOpen))
    }

    fun save(updated: FoodSellerStorefrontDto) {
        currentContent() ?: return
        updateContent { it.copy(isSaving = true) }
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                FoodSellerApi.upsertStorefront(
                    organizationId = organizationId,
                    userId = userId,
                    title = updated.title,
                    description = updated.description.orEmpty(),
                    isActive = updated.isActive,
                    isOpen = updated.isOpen,
                    minEtaMinutes = updated.minEtaMinutes,
                    maxEtaMinutes = updated.maxEtaMinutes,
                    workingHours = updated.workingHours.ifEmpty { FoodSellerStorefrontShared.defaultWorkingHours() },
                )
            }
            withContext(Dispatchers.Main) {
                result.onSuccess { stored ->
                    val saved = stored ?: updated
                    updateContent {
                        it.copy(
                            storefront = saved,
                            exists = true,
                            nextOpeningText = openingText(saved),
                            isSaving = false,
                            activeSheet = null,
                        )
                    }
                }.onFailure { error ->
                    updateContent { it.copy(isSaving = false) }
                    _errors.trySend(error.message ?: string(R.string.food_seller_network_error))
                }
            }
        }
    }

    private fun draft(): FoodSellerStorefrontDto =
        FoodSellerStorefrontShared.draftStorefront(
            organizationId = organizationId,
            organizationName = organizationName.ifBlank {
                string(R.string.food_seller_org_fallback, organizationId)
            },
        )

    private fun openingText(storefront: FoodSellerStorefrontDto): String? =
        if (!storefront.isOpen || !storefront.isActive) {
            FoodStorefrontUi.nextOpeningText(storefront.workingHours.ifEmpty { FoodSellerStorefrontShared.defaultWorkingHours() })
        } else {
            null
        }

    private fun currentContent(): FoodSellerStorefrontUiState.Content? =
        _uiState.value as? FoodSellerStorefrontUiState.Content

    private fun updateContent(transform: (FoodSellerStorefrontUiState.Content) -> FoodSellerStorefrontUiState.Content) {
        // Does nothing unless the state is Content, so late results that arrive after Loading or
        // Error leave that state unchanged.
        val current = currentContent() ?: return
        _uiState.value = transform(current)
    }

    private fun string(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
        private val organizationName: String,
    ) : ViewModelProvider.Factory {
        // modelClass is ignored. This factory always builds FoodSellerStorefrontViewModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodSellerStorefrontViewModel(application, userId, organizationId, organizationName) as T
    }
}
