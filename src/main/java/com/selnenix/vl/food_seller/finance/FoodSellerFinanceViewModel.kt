/*
 * Loads an organization's finance summary and operation history and publishes it as a state flow
 * for the screen. load() first checks the ids, then fetches signed auth on the IO dispatcher. It
 * requests the summary and up to 100 history entries, then posts Content or Error on Main. Each
 * history entry is turned into a display row with a signed amount, local date and time, and ru-RU
 * number formatting. Factory passes the user and organization ids into the constructor.
 */
package com.selnenix.vl.food_seller.finance

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerOrgFinanceOpDto
import com.selnenix.vl.R
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FoodSellerFinanceViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int,
) : AndroidViewModel(application) {

    private val authRepository: AuthRepositoryImpl by lazy { AuthRepositoryImpl(application) }

    private val _uiState =
        MutableStateFlow<FoodSellerFinanceUiState>(FoodSellerFinanceUiState.Loading)
    val uiState: StateFlow<FoodSellerFinanceUiState> = _uiState

    fun load() {
        // An id of zero or below goes straight to Error, with no network call.
        if (userId <= 0 || organizationId <= 0) {
            _uiState.value = FoodSellerFinanceUiState.Error(
                getApplication<Application>().getString(R.string.food_seller_bad_context)
            )
            return
        }
        // A reload keeps the content already on screen instead of going back to Loading.
        if (_uiState.value !is FoodSellerFinanceUiState.Content) {
            _uiState.value = FoodSellerFinanceUiState.Loading
        }
        viewModelScope.launch(Dispatchers.IO) {
            val auth = FoodSellerApi.syncSignedAuth(authRepository)
            // If the summary request fails, the value is null and the screen still shows Content
            // with the history.
            val finance = runCatching {
                FoodSellerApi.getOrganizationFinance(
                    organizationId, userId, auth.bearerToken, auth.sessionCookie,
                )
            }.getOrNull()
            // Only the history result decides the state: success gives Content, and failure gives
            // Error with the exception message or the generic network text.
            val history = runCatching {
                FoodSellerApi.getOrganizationFinanceHistory(
                    organizationId, userId, limit = 100,
                    bearerToken = auth.bearerToken, sessionCookie = auth.sessionCookie,
                )
            }
            // State changes are published on the Main dispatcher.
            withContext(Dispatchers.Main) {
                history.onSuccess { list ->
                    _uiState.value = FoodSellerFinanceUiState.Content(finance, list.map { it.toUi() })
                }
                history.onFailure { e ->
                    _uiState.value = FoodSellerFinanceUiState.Error(
                        e.message ?: getApplication<Application>().getString(R.string.food_seller_network_error)
                    )
                }
            }
        }
    }

    private fun FoodSellerOrgFinanceOpDto.toUi(): FinanceOpUi {
        // A delta of zero is not positive, so it gets the minus prefix and isCharge true. For
        // example, a delta of -250 gives "−250" and a charge, while 1500 gives "+1 500", grouped
        // as ru-RU does.
        val positive = delta > 0
        val abs = kotlin.math.abs(delta)
        // The prefix is the typographic minus sign, not a hyphen, and the amount after it is the
        // absolute value.
        val prefix = if (positive) "+" else "−"
        return FinanceOpUi(
            id = id,
            date = formatDate(createdAt),
            time = formatTime(createdAt),
            amount = "$prefix${formatTokens(abs)}",
            isCharge = !positive,
            description = description.ifBlank { kindLabel(kind) },
            debtAfter = getApplication<Application>().getString(
                R.string.food_seller_finance_debt_after, formatTokens(debtAfter),
            ),
        )
    }

    /**
     * Matching ignores case, and any unknown kind falls back to a generic label. This label is
     * used only when the description is blank.
     */
    private fun kindLabel(kind: String): String = when (kind.lowercase()) {
        "charge" -> "Списание в кредит"
        "repayment", "repay" -> "Погашение долга"
        "reconcile" -> "Корректировка"
        "refund" -> "Возврат"
        else -> "Операция"
    }

    /**
     * Converts the instant to the device time zone; if the text cannot be parsed, the result is
     * null and the date and time fields become empty strings.
     */
    private fun parse(iso: String): java.time.OffsetDateTime? = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toOffsetDateTime()
    }.getOrNull()

    private fun formatDate(iso: String): String {
        val zoned = parse(iso) ?: return ""
        return zoned.format(DateTimeFormatter.ofPattern("dd.MM", Locale.forLanguageTag("ru")))
    }

    private fun formatTime(iso: String): String {
        val zoned = parse(iso) ?: return ""
        return zoned.format(DateTimeFormatter.ofPattern("HH:mm", Locale.forLanguageTag("ru")))
    }

    // Negative amounts are shown as zero
    private fun formatTokens(value: Int): String =
        NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
            .format(value.coerceAtLeast(0))

    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
    ) : ViewModelProvider.Factory {
        // create ignores modelClass and always builds this view model, so the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FoodSellerFinanceViewModel(application, userId, organizationId) as T
        }
    }
}
