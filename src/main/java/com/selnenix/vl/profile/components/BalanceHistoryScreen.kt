/*
 * Balance history: the balance, the period filter (today, week, month or a period picked in
 * BalancePeriodPicker), the operations list, top-up by card (checkout page) or by operator
 * transfer, and the user's operator requests.
 */
package com.selnenix.vl.profile.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.profile.BalanceFilter
import com.selnenix.vl.profile.BalanceHistoryUiState
import com.selnenix.vl.profile.TopupOutcome

/**
 * Chooses what to show from state. A payment page, the claimed-transfer screen or one request's
 * details each replace everything else. Otherwise it shows the history list plus at most one
 * dialog or sheet. All data comes from state and total, and every action leaves through the
 * callbacks.
 */
@Composable
fun BalanceHistoryScreen(
    total: Int,
    state: BalanceHistoryUiState,
    onBack: () -> Unit,
    onFilterChange: (BalanceFilter, Long, Long) -> Unit,
    topupAvailable: Boolean,
    onTopUp: (Int, String) -> Unit,
    onDismissTopUpResult: () -> Unit,
    onConfirmPayment: (Boolean, Int) -> Unit,
    onCancelPayment: () -> Unit,
    onOperatorTopUp: (Int) -> Unit,
    onOperatorTransferVerify: () -> Unit,
    onOperatorTransferCancel: () -> Unit,
    onOperatorClaimedEnd: () -> Unit,
    onResumeOperatorTransfer: (AuthRepository.OperatorTopup) -> Unit,
    onCancelOperatorRequest: (AuthRepository.OperatorTopup) -> Unit,
    onRefreshOperatorRequests: () -> Unit,
    onOpenTopUpDeliveryPdf: (String) -> Unit,
    onOpenSupportChat: () -> Unit,
) {
    val context = LocalContext.current
    // Resolved once and kept across recompositions, then passed to the request rows and to the
    // detail screen.
    val zoneId = remember { resolveServiceCityZone(context) }
    val selectedRequest = remember { mutableStateOf<AuthRepository.OperatorTopup?>(null) }
    // Names the open sheet: "" for none, or "method", "card", "period" or "operator". Only one can
    // be open at a time.
    var sheet by remember { mutableStateOf("") }
    val paymentUrl = state.pendingPaymentUrl
    val claimed = state.operatorClaimed
    val selected = selectedRequest.value
    // Checked in order: a pending payment URL wins over a claimed transfer, which wins over a
    // selected request. Each branch returns early, so neither the list nor the dialogs below are
    // composed.
    when {
        // The result's second value is dropped and 0 is passed in its place.
        paymentUrl != null -> { PaymentWebViewScreen(paymentUrl, onResult = { ok, _ -> onConfirmPayment(ok, 0) }, onCancel = onCancelPayment); return }
        // The selection is set before onOperatorClaimedEnd is called, so once operatorClaimed is
        // cleared the request-detail branch shows that same request.
        claimed != null -> { OperatorClaimedScreen(claimed.id, onDone = onOperatorClaimedEnd, onViewRequest = { selectedRequest.value = claimed; onOperatorClaimedEnd() }); return }
        selected != null -> {
            // The system back returns to the list, as the screen's own back does.
            BackHandler { selectedRequest.value = null }
            // Each action clears the selection first, so the list is showing again by the time the
            // callback runs.
            OperatorRequestDetailScreen(
                selected, zoneId,
                onBack = { selectedRequest.value = null },
                onResumeTransfer = { selectedRequest.value = null; onResumeOperatorTransfer(selected) },
                onCancelRequest = { selectedRequest.value = null; onCancelOperatorRequest(selected) },
                onOpenSupport = onOpenSupportChat,
            )
            return
        }
    }
    // The refresh action re-applies the current filter with its stored custom bounds and also
    // reloads the operator requests.
    Scaffold(
        containerColor = ProfileColors.screenBackground,
        topBar = {
            TopAppBar(
                title = { Text("История баланса") },
                navigationIcon = { IconButton(onClick = onBack, content = scaffoldBackIcon) },
                actions = { IconButton(onClick = { onFilterChange(state.filter, state.customStart, state.customEnd); onRefreshOperatorRequests() }, content = balanceRefreshIcon) },
            )
        },
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item(key = "balance") {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    // refreshedBalance, when present, overrides the balance passed in as total.
                    Text("Баланс: ${state.refreshedBalance ?: total}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                    // The button exists only when topupAvailable is true, and it opens the method
                    // sheet before any payment sheet.
                    if (topupAvailable) OutlinedButton(onClick = { sheet = "method" }, content = balanceTopUpButtonContent)
                }
            }
            item(key = "filter") {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Preset chips apply at once, with 0L as both bounds.
                    listOf(BalanceFilter.TODAY to "Сегодня", BalanceFilter.WEEK to "Неделя", BalanceFilter.MONTH to "Месяц").forEach { (f, label) ->
                        FilterChip(state.filter == f, { onFilterChange(f, 0L, 0L) }, { Text(label) })
                    }
                    // This chip only opens the period picker; CUSTOM is applied later, when the
                    // picker's apply is pressed.
                    FilterChip(state.filter == BalanceFilter.CUSTOM, { sheet = "period" }, { Text("Период") })
                }
            }
            if (state.operatorRequests.isNotEmpty()) {
                item(key = "requests") { Text("Заявки на пополнение", Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.SemiBold) }
                val content = BalanceHistoryItemsContent(state.operatorRequests, zoneId, selectedRequest)
                // Keys are prefixed with "req-" so they cannot equal the fixed keys such as
                // "balance" or "filter".
                items(state.operatorRequests.size, key = { "req-" + state.operatorRequests[it].id }) { content(this, it) }
            }
            when {
                // An error replaces the operations list entirely and offers a retry that
                // re-applies the current filter.
                state.error != null -> item(key = "error") {
                    Column(Modifier.padding(16.dp)) {
                        Text(state.error, color = ProfileColors.error)
                        Button(onClick = { onFilterChange(state.filter, state.customStart, state.customEnd) }, content = balanceRetryButtonContent)
                    }
                }
                // The empty text appears only when not loading. While a load runs with no items,
                // the else branch emits no rows.
                !state.isLoading && state.items.isEmpty() -> item(key = "empty") { Text("Операций за период нет", Modifier.padding(16.dp), color = ProfileColors.textSecondary) }
                else -> {
                    val content = BalanceHistoryItemsIndexedContent(state.items, state, onOpenTopUpDeliveryPdf)
                    // Operation rows have no key, so they are identified by position.
                    items(state.items.size) { content(this, it) }
                }
            }
        }
    }
    val request = state.operatorRequest
    // At most one of these shows: the operator transfer dialog first, then the payment result,
    // then the sheet named by sheet.
    when {
        request != null -> OperatorTransferDialog(
            requestId = request.id, sumRub = request.amountRub, crystals = request.crystalsAmount,
            phone = request.operatorPhone, bank = request.operatorBank, comment = request.operatorInstructions,
            recipient = request.operatorRecipientName, onClaim = onOperatorTransferVerify, onCancel = onOperatorTransferCancel,
        )
        // Any outcome other than SUCCESS gets the failed title.
        state.topupResult != null -> androidx.compose.material3.AlertDialog(
            onDismissRequest = onDismissTopUpResult,
            confirmButton = { Button(onClick = onDismissTopUpResult, content = returnToHistoryButtonContent) },
            title = { Text(if (state.topupResult == TopupOutcome.SUCCESS) "Оплата прошла" else "Оплата не прошла") },
        )
        // Picking a method replaces the method sheet with the card sheet or the operator sheet.
        sheet == "method" -> TopUpMethodSheet(
            showTbank = state.topupAcquiringEnabled, showOperator = state.topupOperatorEnabled,
            onDismiss = { sheet = "" }, onTbank = { sheet = "card" }, onOperator = { sheet = "operator" },
        )
        // No email is required and the second onPay value is ignored. The sheet closes before
        // onTopUp is called with the amount and "card".
        sheet == "card" -> TopUpSheet(isLoading = state.topupInProgress, emailRequired = false, onDismiss = { sheet = "" }, onPay = { amount, _ -> sheet = ""; onTopUp(amount, "card") })
        // Closes the sheet and applies CUSTOM with the picker's from and to values.
        sheet == "period" -> BalancePeriodPicker(onApply = { from, to -> sheet = ""; onFilterChange(BalanceFilter.CUSTOM, from, to) }, onDismiss = { sheet = "" })
        // Closes the sheet, then sends the entered amount to onOperatorTopUp.
        sheet == "operator" -> OperatorTopUpSheet(isSubmitting = state.operatorCreating, onDismiss = { sheet = "" }, onConfirm = { amount -> sheet = ""; onOperatorTopUp(amount) })
    }
}
