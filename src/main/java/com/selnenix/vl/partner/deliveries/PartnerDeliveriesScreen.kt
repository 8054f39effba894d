/*
 * Two list screens share one detail dialog. Each screen keeps its own nullable holder for the
 * tapped delivery, passes it to the row content, shows DeliveryDetailDialog while it is set and
 * clears it on dismiss. The history screen turns chip, date-picker and search input into calls on
 * PartnerDeliveriesViewModel, and it renders the totals, loading, error and paging flags. The
 * planned screen loads once and lists. Both start loading through a Unit-keyed effect, so later
 * reloads come only from the refresh button, the filters or paging.
 */
package com.selnenix.vl.partner.deliveries

import android.app.DatePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.PartnerChip
import com.selnenix.vl.partner.components.PartnerFilterChipRow
import com.selnenix.vl.partner.components.PartnerScreenHeader
import com.selnenix.vl.partner.components.companyReward
import com.selnenix.vl.partner.components.courierReward
import com.selnenix.vl.partner.components.periodChips
import java.time.LocalDate

/** Deliveries history: period and status filters, search, totals, paging; a tap opens a delivery's details. */
@Composable
fun PartnerDeliveriesScreen(viewModel: PartnerDeliveriesViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val detail = remember { mutableStateOf<CourierRequestSummaryDto?>(null) }
    // Seeded once from the view model's query. Later keystrokes update this local text, so the
    // field keeps exactly what was typed even though the view model receives a trimmed value.
    var search by rememberSaveable { mutableStateOf(state.query) }
    LaunchedEffect(Unit) { viewModel.load() }
    Scaffold(
        topBar = {
            PartnerScreenHeader("Доставки", subtitle = "Всего: ${state.total}", onBack = onBack,
                actions = { IconButton(onClick = viewModel::load, content = ComposableSingletonsPartnerDeliveriesScreen.refreshIcon) })
        },
        containerColor = PartnerColors.screenBackground,
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 24.dp)) {
            item {
                Column {
                    // The "custom" chip does not set a preset directly. It opens a picker for the
                    // start day, and that picker's callback opens a second one for the end day.
                    // setCustomRange receives both ISO strings only after both days are set. Every
                    // other chip id goes straight to setPreset.
                    PartnerFilterChipRow(periodChips, state.selectedPreset, onSelect = { id ->
                        if (id == "custom") pickDay(context) { from -> pickDay(context) { to -> viewModel.setCustomRange(from, to) } } else viewModel.setPreset(id)
                    })
                    PartnerFilterChipRow(DeliveryListFilter.entries.map { PartnerChip(it.id, it.label) }, state.statusFilter, onSelect = viewModel::setStatusFilter)
                    OutlinedTextField(
                        value = search,
                        onValueChange = { search = it; viewModel.setQuery(it.trim()) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        singleLine = true,
                        leadingIcon = ComposableSingletonsPartnerDeliveriesScreen.searchIcon,
                        placeholder = ComposableSingletonsPartnerDeliveriesScreen.searchPlaceholder,
                    )
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Сумма: ${state.grossTotal}", color = PartnerColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        Text("Курьерам: ${state.courierTotal}", color = PartnerColors.textSecondary, fontSize = 13.sp)
                        Text("Компании: ${state.companyTotal}", color = PartnerColors.amountPositive, fontSize = 13.sp)
                    }
                }
            }
            // The refresh bar and the full skeleton use separate flags, so a refresh can show the
            // thin bar above the existing items while isLoading stays false.
            if (state.isRefreshing) item(content = ComposableSingletonsPartnerDeliveriesScreen.linearLoadingIndicator)
            state.errorMessage?.let { msg -> item { Text(msg, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = PartnerColors.error, fontSize = 13.sp) } }
            if (state.isLoading) item(content = ComposableSingletonsPartnerDeliveriesScreen.skeletonCards)
            // Shown only when nothing is loading, there are no items and there is no error.
            if (!state.isLoading && state.items.isEmpty() && state.errorMessage == null) {
                item { Text("Доставок за период нет", Modifier.padding(16.dp), color = PartnerColors.textSecondary, fontSize = 15.sp) }
            }
            // Count-based items with the delivery id as key and a content type per index. Ids must
            // be unique, or LazyColumn fails on the duplicate key.
            items(state.items.size, { state.items[it].id },
                DeliveriesItemContentTypeAt(DeliveriesItemDefaultKey, state.items)) { index -> DeliveriesItemContent(state.items, detail)(this, index) }
            if (state.hasMore) {
                item {
                    // The paging row calls loadMore when it enters composition. Keying on
                    // items.size makes it fire again once a page has been appended while the row
                    // is still composed, but not on other recompositions.
                    LaunchedEffect(state.items.size) { viewModel.loadMore() }
                    ComposableSingletonsPartnerDeliveriesScreen.centeredProgress(this)
                }
            }
        }
    }
    // The dialog sits outside the Scaffold so it covers the whole screen, and dismissing it resets
    // the holder to null.
    detail.value?.let { DeliveryDetailDialog(it) { detail.value = null } }
}

/** Future (scheduled) deliveries; a tap opens a delivery's details. */
@Composable
fun PartnerPlannedDeliveriesScreen(viewModel: PartnerPlannedDeliveriesViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsState()
    val detail = remember { mutableStateOf<CourierRequestSummaryDto?>(null) }
    LaunchedEffect(Unit) { viewModel.load() }
    Scaffold(
        topBar = { PartnerScreenHeader("Плановые доставки", subtitle = "Заказов: ${state.total} · ${state.tokensTotal}", onBack = onBack) },
        containerColor = PartnerColors.screenBackground,
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom = padding.calculateBottomPadding() + 24.dp)) {
            state.errorMessage?.let { msg -> item { Text(msg, Modifier.padding(16.dp), color = PartnerColors.error, fontSize = 13.sp) } }
            if (state.isLoading) item(content = ComposableSingletonsPartnerDeliveriesScreen.plannedCenteredProgress)
            if (!state.isLoading && state.items.isEmpty() && state.errorMessage == null) item(content = ComposableSingletonsPartnerDeliveriesScreen.plannedEmptyText)
            items(state.items.size, { state.items[it].id },
                DeliveriesItemContentTypeAt(DeliveriesItemDefaultKey, state.items)) { index -> PlannedDeliveriesItemContent(state.items, detail)(this, index) }
        }
    }
    detail.value?.let { DeliveryDetailDialog(it) { detail.value = null } }
}

@Composable
private fun DeliveryDetailDialog(request: CourierRequestSummaryDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Computed once and passed to companyReward, so the company share shown is derived from the
    // same courier figure displayed above it.
    val courier = request.courierReward()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Заказ #${request.id}") },
        text = {
            Column {
                // listOfNotNull drops only the scheduled row, when scheduledFor is null; the other
                // rows always appear, with fallbacks. For the scheduled value, take(16) keeps the
                // "yyyy-MM-ddTHH:mm" part of an ISO date-time, and the T becomes a space.
                listOfNotNull(
                    "Статус" to CourierStatusUi.requestLabel(context, request.status),
                    "Точка" to (request.pickupPoint?.title ?: "—"),
                    "Адрес" to request.deliveryAddress,
                    "Получатель" to "${request.recipientName} ${request.recipientPhone}".trim(),
                    "Курьер" to (request.acceptedCourier?.fullName ?: "не назначен"),
                    request.scheduledFor?.let { "Запланирован" to it.take(16).replace('T', ' ') },
                    "Сумма" to (request.chargedTokens ?: 0).toString(),
                    "Курьеру" to courier.toString(),
                    "Компании" to request.companyReward(courier).toString(),
                ).forEach { (label, value) -> Text("$label: $value", fontSize = 14.sp) }
            }
        },
    )
}

/**
 * Opens the platform date dialog on today and reports the chosen day as LocalDate's ISO text
 * (yyyy-MM-dd). onPicked runs only when the user sets a date.
 */
private fun pickDay(context: android.content.Context, onPicked: (String) -> Unit) {
    val today = LocalDate.now()
    // The dialog counts months from 0 while LocalDate counts from 1, hence monthValue - 1 going in
    // and m + 1 coming out: January is 0 in the picker and 1 in LocalDate.
    DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d).toString()) }, today.year, today.monthValue - 1, today.dayOfMonth).show()
}
