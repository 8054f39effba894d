/*
 * The balance history view model, and the helpers that turn raw balance operation data into
 * display pieces by splitting descriptions into a code and detail and by choosing an icon category.
 */
package com.selnenix.vl.profile

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns (code, tail) only for text shaped as a code of at least three characters with a letter,
 * a colon, then two or more semicolon parts. Otherwise it returns the trimmed text with null, or a
 * dash for blank input. For example, "ORD1: a; b: c" gives ("ORD1", "a; b: c").
 */
internal fun splitBalanceDescription(raw: String): Pair<String, String?> {
    val s = raw.trim()
    if (s.isEmpty()) return "—" to null
    val colon = s.indexOf(':')
    if (colon <= 0) return s to null
    val code = s.substring(0, colon).trim()
    val tail = s.substring(colon + 1).trim()
    if (code.length < 3 || code.none { it.isLetter() }) return s to null
    if (tail.isEmpty()) return s to null
    val parts = tail.split(';').map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size < 2) return s to null
    val rest = parts.drop(1)
    // Every part after the first needs a non-empty, digit-free label before its colon
    if (rest.any { p ->
            val ci = p.indexOf(':')
            if (ci <= 0) true else p.substring(0, ci).trim().let { label -> label.isEmpty() || label.any { it.isDigit() } }
        }
    ) {
        return s to null
    }
    return code to tail
}

/**
 * Description prefixes take priority over kind. Kind is uppercased, then matched as exact codes
 * before substrings, so a kind containing REFUND never reaches DELIVERY.
 */
internal fun balanceOperationIcon(kind: String, description: String): BalanceOpIcon {
    val dlow = description.trim()
    when {
        dlow.startsWith("платное ожидание", ignoreCase = true) ||
            dlow.startsWith("автодоплата за ожидание", ignoreCase = true) ->
            return BalanceOpIcon.WAITING
        dlow.startsWith("погашение задолженности", ignoreCase = true) -> return BalanceOpIcon.DEBT
    }
    val klow = kind.trim().uppercase(Locale.ROOT)
    return when {
        klow == "BALANCE_TOPUP" -> BalanceOpIcon.TOPUP
        klow == "ADMIN_SET" || klow == "ADMIN_ADJUST" -> BalanceOpIcon.ADJUST
        klow.contains("REFUND") -> BalanceOpIcon.REFUND
        klow.contains("COURIER_REQUEST") ||
            klow.contains("FOOD_ORDER") ||
            klow.contains("BIKE_RENTAL") ||
            klow.contains("ERRAND_") -> BalanceOpIcon.DELIVERY
        else -> BalanceOpIcon.OTHER
    }
}

/**
 * ViewModel истории баланса: операции за период, пополнение картой (T-Bank) и переводом через
 * оператора, список заявок оператору.
 */
class BalanceHistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: AuthRepository = AuthRepositoryImpl(application.applicationContext)

    var state by mutableStateOf(BalanceHistoryUiState(userEmail = repository.getCurrentProfile().email))
        private set

    init { load() }

    private fun io(block: suspend () -> Unit) = viewModelScope.launch { block() }
    private suspend fun <T> bg(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(block) }

    /** TODAY, WEEK and MONTH count back from now; CUSTOM takes from and to (epoch ms). */
    fun setFilter(filter: BalanceFilter, from: Long = 0L, to: Long = 0L) {
        state = state.copy(filter = filter, customStart = from, customEnd = to)
        load()
    }

    private fun load() {
        val (from, to) = period(state.filter, state.customStart, state.customEnd)
        state = state.copy(isLoading = true, error = null)
        io {
            val page = bg { repository.fetchTokenOpsPage(from = from, to = to, limit = 100) }
            val balance = bg { repository.getCurrentProfile().tokens }.getOrNull()
            state = page.fold(
                { p -> state.copy(isLoading = false, items = p.items.map(::toUi), total = p.total, refreshedBalance = balance) },
                { e -> state.copy(isLoading = false, error = e.message ?: "Не удалось загрузить операции") },
            )
        }
    }

    fun refreshTopupAvailability() = io {
        val acquiring = bg { repository.fetchTopupAcquiringConfig() }.getOrNull()
        val operator = bg { repository.fetchOperatorTopupConfig() }.getOrNull()
        state = state.copy(
            topupAcquiringEnabled = acquiring?.enabled == true && acquiring.providerConfigured,
            topupOperatorEnabled = operator?.enabled == true,
            operatorRequisiteId = operator?.requisiteId,
            operatorRequisiteFingerprint = operator?.requisiteFingerprint,
        )
    }

    fun startTopUp(amount: Int, payMethod: String) {
        if (state.topupInProgress) return
        state = state.copy(topupInProgress = true, topupMessage = null)
        io {
            val result = bg { repository.createTopup(amount) }.getOrElse { AuthRepository.TopupResult(false, errorMessage = it.message) }
            state = if (result.success && !result.paymentUrl.isNullOrBlank()) {
                state.copy(topupInProgress = false, pendingPaymentUrl = result.paymentUrl, pendingTopupId = result.paymentId)
            } else {
                state.copy(topupInProgress = false, topupMessage = result.errorMessage ?: "Не удалось создать платёж")
            }
        }
    }

    /** The checkout page (or the kupol://payment link) reports the outcome; the server status is asked once more. */
    fun handlePaymentReturn(success: Boolean, amount: Int) {
        state = state.copy(pendingPaymentUrl = null, topupResult = if (success) TopupOutcome.SUCCESS else TopupOutcome.FAILURE)
        if (success) pollPendingTopup()
    }

    fun cancelPayment() { state = state.copy(pendingPaymentUrl = null, pendingTopupId = 0) }
    fun dismissResult() { state = state.copy(topupResult = null, topupMessage = null) }

    fun pollPendingTopup() {
        val id = state.pendingTopupId.takeIf { it > 0 } ?: return
        io {
            val status = bg { repository.fetchTopupStatus(id) }.getOrNull()?.lowercase() ?: return@io
            when (status) {
                "succeeded", "paid", "confirmed" -> { state = state.copy(pendingTopupId = 0, topupResult = TopupOutcome.SUCCESS); load() }
                "failed", "canceled", "rejected" -> state = state.copy(pendingTopupId = 0, topupResult = TopupOutcome.FAILURE)
            }
        }
    }

    fun startOperatorTopup(amount: Int) {
        if (state.operatorCreating) return
        state = state.copy(operatorCreating = true, operatorMessage = null)
        io {
            val r = bg { repository.createOperatorTopup(amount, state.operatorRequisiteId, state.operatorRequisiteFingerprint) }
                .getOrElse { AuthRepository.OperatorTopupResult(false, errorMessage = it.message) }
            if (r.requisitesChanged) refreshTopupAvailability()
            state = if (!r.success) state.copy(operatorCreating = false, operatorMessage = r.errorMessage ?: "Не удалось создать заявку") else {
                val request = bg { repository.fetchOperatorTopup(r.requestId) }.getOrNull()
                state.copy(operatorCreating = false, operatorRequest = request)
            }
            refreshOperatorRequests()
        }
    }

    /** "Я оплатил": the request goes to the operator and the claimed screen shows. */
    fun claimOperatorTransfer() = operatorAction(claim = true) { id -> repository.claimOperatorTopup(id) }
    fun cancelOperatorTransfer() = operatorAction(claim = false) { id -> repository.cancelOperatorTopup(id) }

    private fun operatorAction(claim: Boolean, call: (Int) -> AuthRepository.OperationResult) {
        val request = state.operatorRequest ?: return
        io {
            val r = bg { call(request.id) }.getOrElse { AuthRepository.OperationResult(false, it.message) }
            state = if (!r.success) state.copy(operatorMessage = r.errorMessage ?: "Ошибка сети")
            else state.copy(operatorRequest = null, operatorClaimed = request.takeIf { claim })
            if (r.success) refreshOperatorRequests()
        }
    }

    fun dismissOperatorClaimed() { state = state.copy(operatorClaimed = null) }
    fun resumeOperatorTransfer(request: AuthRepository.OperatorTopup) { state = state.copy(operatorRequest = request) }

    fun cancelOperatorRequest(request: AuthRepository.OperatorTopup) = io {
        val r = bg { repository.cancelOperatorTopup(request.id) }.getOrElse { AuthRepository.OperationResult(false, it.message) }
        if (!r.success) state = state.copy(operatorMessage = r.errorMessage ?: "Ошибка сети")
        refreshOperatorRequests()
    }

    fun refreshOperatorRequests() {
        state = state.copy(operatorRequestsLoading = true)
        io {
            val page = bg { repository.fetchOperatorTopups() }.getOrNull()
            state = state.copy(
                operatorRequestsLoading = false,
                operatorRequests = page?.items ?: state.operatorRequests,
                operatorRequestsError = if (page == null) "Ошибка сети" else page.errorMessage,
            )
        }
    }

    private fun toUi(op: AuthRepository.TokenOperationPreview): BalanceOpUi {
        val at = runCatching { ISO.parse(op.createdAt.take(19)) }.getOrNull()
        val (code, tail) = splitBalanceDescription(op.description)
        return BalanceOpUi(
            date = at?.let { SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(it) } ?: op.createdAt,
            time = at?.let { SimpleDateFormat("HH:mm", Locale.ROOT).format(it) }.orEmpty(),
            amount = if (op.delta > 0) "+${op.delta}" else op.delta.toString(),
            description = op.description,
            kind = op.kind,
            publicCode = code.takeIf { tail != null },
        )
    }

    private companion object {
        val ISO = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

        fun period(filter: BalanceFilter, start: Long, end: Long): Pair<String, String?> {
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            val c = Calendar.getInstance()
            if (filter == BalanceFilter.CUSTOM) return day.format(start) to day.format(end)
            when (filter) {
                BalanceFilter.WEEK -> c.add(Calendar.DAY_OF_YEAR, -6)
                BalanceFilter.MONTH -> c.add(Calendar.MONTH, -1)
                else -> Unit
            }
            return day.format(c.time) to null
        }
    }
}
