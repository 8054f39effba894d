/*
 * Renders the dispatcher's screen for one delivery request, driven entirely by the state flow of
 * CourierDispatchRequestViewModel and sending every user action back to that view model.
 * CourierDispatchRequestScreen picks loading, error or content from the state, shows view-model
 * messages as snackbars, and overlays the confirmation dialog and the candidates sheet whenever
 * their state fields ask for them. RequestContent shows the request card and, when assignment is
 * allowed, the volunteers who responded. CandidatesSheet lists a searchable, filterable set of
 * couriers. Both lists use the same row and the same assigning flags, so picking a courier works
 * the same way in either place.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestState
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel
import com.selnenix.vl.ui.KupolTopBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierDispatchRequestScreen(
    vm: CourierDispatchRequestViewModel,
    onBack: () -> Unit,
) {
    // Each new state emission recomposes the whole screen. The dialog, the sheet and the content
    // all read this one snapshot, so they never disagree.
    val state by vm.state.collectAsState()
    // Remembered so the snackbar queue survives recomposition. It is owned here rather than by the
    // view model.
    val snackbar = remember { SnackbarHostState() }
    // Keyed on vm, so collection restarts only if a different view model is passed. showSnackbar
    // suspends until the current snackbar is dismissed, so messages are shown one at a time in
    // order.
    LaunchedEffect(vm) {
        vm.messages.collect { msg -> snackbar.showSnackbar(msg) }
    }
    CourierCabinetTheme {
        Box(modifier = Modifier.fillMaxSize().background(CourierColors.screenBackground)) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Null while the detail has not loaded, so the top bar falls back to the generic
                // title.
                val req = state.detail?.request
                // Title example: a publicCode of "A12" gives "Доставка №A12", while a null or
                // blank code gives just "Доставка".
                KupolTopBar(
                    title = req?.publicCode?.takeIf { it.isNotBlank() }
                        ?.let { "Доставка №$it" } ?: "Доставка",
                    onBack = onBack,
                )

                // Order matters here. isLoading is checked first, so a reload hides existing
                // content behind the spinner. The error branch is reached only when loading has
                // finished without a detail.
                when {
                    state.isLoading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) { CircularProgressIndicator(color = CourierColors.info) }
                    }
                    // Shows state.error when present, otherwise a generic failure text. Retry goes
                    // back through vm.load.
                    state.detail == null -> {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text(
                                text = state.error ?: "Не удалось загрузить заявку",
                                color = CourierColors.textSecondary,
                            )
                            Spacer(Modifier.height(12.dp))
                            Button(
                                onClick = vm::load,
                                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                            ) { Text("Повторить") }
                        }
                    }
                    else -> RequestContent(state, vm)
                }
            }

            // Placed after the Column inside the same Box, so it draws over the content at the
            // bottom, above the navigation bar.
            SnackbarHost(
                hostState = snackbar,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
            )
        }

        // The dialog exists only while confirmCourier is non-null. Both the outside tap and
        // "Отмена" call dismissAssign, while "Разослать" calls confirmAssign.
        state.confirmCourier?.let { courier ->
            AlertDialog(
                onDismissRequest = vm::dismissAssign,
                title = { Text("Выбрать курьера?") },
                text = {
                    val flags = buildList {
                        // Warnings are added only for checks that failed. If both fail, the text
                        // ends with "Внимание: " followed by both phrases joined by "; ". If both
                        // pass, the warning paragraph is omitted entirely.
                        if (!courier.zoneMatch) add("курьер не привязан к зоне заявки")
                        if (!courier.typeOk) add("транспорт курьера не подходит по типу заявки")
                    }
                    Text(
                        "${courier.name} получит заявку #${vm.requestId} и " +
                            "уведомление «Вам назначили заявку»." +
                            if (flags.isNotEmpty()) "\n\nВнимание: ${flags.joinToString("; ")}." else "",
                    )
                },
                confirmButton = {
                    Button(
                        onClick = vm::confirmAssign,
                        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                    ) { Text("Разослать") }
                },
                dismissButton = {
                    TextButton(onClick = vm::dismissAssign) { Text("Отмена") }
                },
                containerColor = CourierColors.cardBackground,
            )
        }

        // The sheet is composed only while candidates.isOpen is true. Closing it by swipe or scrim
        // calls closeCandidates, which is what lets the flag go false.
        if (state.candidates.isOpen) {
            // skipPartiallyExpanded makes the sheet open straight to full height instead of
            // stopping halfway.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = vm::closeCandidates,
                sheetState = sheetState,
                containerColor = CourierColors.cardBackground,
            ) {
                CandidatesSheet(state = state, vm = vm)
            }
        }
    }
}

/**
 * Shows the request summary card, then either an explanation of why assignment is unavailable or
 * the volunteer list with a way to open all candidates.
 */
@Composable
private fun RequestContent(state: CourierDispatchRequestState, vm: CourierDispatchRequestViewModel) {
    val context = LocalContext.current
    // Guard only: the caller reaches this branch after checking detail for null.
    val detail = state.detail ?: return
    val request = detail.request
    // The pickup point's city timezone is used for every date on this screen, including the
    // volunteer rows. It may be null when there is no pickup point.
    val tz = request.pickupPoint?.serviceCityTimezone

    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ElevatedCard(
                shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                colors = CardDefaults.elevatedCardColors(containerColor = CourierColors.cardBackground),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        DispatchChip(
                            text = CourierStatusUi.requestLabel(context, request.status),
                            containerColor = CourierColors.infoContainer,
                            contentColor = CourierColors.infoText,
                        )
                        DispatchChip(
                            text = dispatchTransportLabel(context, request.requiredCourierType),
                            containerColor = CourierColors.neutralContainer,
                            contentColor = CourierColors.neutralText,
                        )
                    }
                    // dispatchDateTime returns null for values it cannot show. Those lines are
                    // skipped instead of showing an empty label.
                    dispatchDateTime(request.scheduledFor, tz)?.let {
                        InfoLine("Забор", it)
                    }
                    dispatchDateTime(request.deliveryDeadlineAt, tz)?.let {
                        InfoLine("Доставить до", it)
                    }
                    // Null parts and a blank address are dropped before joining. If both are
                    // absent, the result is an empty string, and InfoLine then renders nothing.
                    val fromPlace = listOfNotNull(
                        request.pickupPoint?.title,
                        request.pickupPoint?.address?.takeIf { it.isNotBlank() },
                    ).joinToString(", ")
                    InfoLine("Откуда", fromPlace)
                    // Passed without a blank check because InfoLine already hides blank values.
                    InfoLine("Куда", request.deliveryAddress)
                    request.recipientName.takeIf { it.isNotBlank() }?.let {
                        InfoLine("Получатель", it)
                    }
                    request.customerComment?.takeIf { it.isNotBlank() }?.let {
                        InfoLine("Комментарий", it)
                    }
                    // Only a positive charge is shown. Zero or null hides the cost line.
                    request.chargedTokens?.takeIf { it > 0 }?.let {
                        InfoLine("Стоимость", "$it ◆")
                    }
                    request.acceptedCourier?.fullName?.takeIf { it.isNotBlank() }?.let {
                        InfoLine("Курьер", it)
                    }
                }
            }
        }

        // When assignment is not allowed, the wording depends on whether a courier is already
        // accepted. A non-null acceptedCourierUserId reads as "already assigned"; anything else is
        // blamed on the status.
        if (!detail.canAssign) {
            item {
                Text(
                    text = if (request.acceptedCourierUserId != null) {
                        "Курьер уже назначен."
                    } else {
                        "Назначение для этого статуса недоступно."
                    },
                    color = CourierColors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        } else {
            item {
                ElevatedCard(
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                    colors = CardDefaults.elevatedCardColors(containerColor = CourierColors.cardBackground),
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        // The header carries the volunteer count, for example "ГОТОВЫ ВЗЯТЬ · 3"
                        // for three volunteers. It reads "· 0" alongside the empty-state text.
                        DispatchSectionTitle("ГОТОВЫ ВЗЯТЬ · ${detail.volunteers.size}")
                        if (detail.volunteers.isEmpty()) {
                            Text(
                                text = "Пока никто не откликнулся.",
                                color = CourierColors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                        // A divider goes before every row except the first, so n volunteers get
                        // n−1 dividers.
                        detail.volunteers.forEachIndexed { index, volunteer ->
                            if (index > 0) {
                                HorizontalDivider(color = CourierColors.cardBorder)
                            }
                            // isAssigning marks only the row whose user id matches the pending
                            // assignment. enabled turns false on every row while any assignment is
                            // pending, so a second pick cannot start before the first finishes.
                            // Taps go through vm.askAssign.
                            DispatchCourierRow(
                                courier = volunteer,
                                timezone = tz,
                                isLoading = state.assigningUserId == volunteer.courierUserId,
                                enabled = state.assigningUserId == null,
                                onAssign = { vm.askAssign(volunteer) },
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        // Opens the wider candidates sheet through the view model. It is available
                        // even when the volunteer list is empty.
                        OutlinedButton(
                            onClick = vm::openCandidates,
                            modifier = Modifier.fillMaxWidth(),
                            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                        ) { Text("Выбрать из всех подходящих") }
                    }
                }
            }
        }
    }
}

/**
 * Renders a label/value pair and draws nothing for a blank value. This lets callers pass possibly
 * empty strings without checking them first.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    if (value.isBlank()) return
    Row(
        modifier = Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes 32% of the incoming width, for example about 102dp of a 320dp row. The
        // value takes the rest through its weight, wrapping downward with both aligned to the top.
        Text(
            text = label,
            color = CourierColors.textHint,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth(0.32f),
        )
        Text(
            text = value,
            color = CourierColors.textPrimary,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Sheet body for choosing any courier. The query field and the "Все курьеры города" switch write
 * back through the view model, and the list shows whatever candidates.items holds.
 */
@Composable
private fun CandidatesSheet(
    state: CourierDispatchRequestState,
    vm: CourierDispatchRequestViewModel,
) {
    val candidates = state.candidates
    // Re-derived from state so that candidate rows format times in the same timezone as the main
    // screen.
    val tz = state.detail?.request?.pickupPoint?.serviceCityTimezone
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).navigationBarsPadding(),
    ) {
        Text(
            "Выбор курьера",
            color = CourierColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = candidates.query,
            onValueChange = vm::setCandidatesQuery,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск курьера") },
            singleLine = true,
            shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
        )
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Все курьеры города", color = CourierColors.textPrimary, fontSize = 14.sp)
                Text(
                    "Иначе — только из зоны заявки и с подходящим транспортом",
                    color = CourierColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
            Switch(
                checked = candidates.showAll,
                onCheckedChange = vm::setCandidatesShowAll,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = CourierColors.info,
                    checkedThumbColor = Color.White,
                ),
            )
        }
        HorizontalDivider(color = CourierColors.cardBorder)

        // A fixed 420dp height keeps the sheet the same size while it switches between spinner,
        // message and list.
        Box(modifier = Modifier.fillMaxWidth().height(420.dp)) {
            // Spinner and error appear only when there are no items. A reload or a failed refresh
            // therefore leaves the previous results visible instead of replacing them.
            when {
                candidates.isLoading && candidates.items.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = CourierColors.info,
                    )
                }
                candidates.error != null && candidates.items.isEmpty() -> {
                    Text(
                        text = candidates.error,
                        color = CourierColors.textSecondary,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                // The empty text depends on the filter. With the switch off, it suggests turning
                // on the city-wide option; with it on, it simply reports that no one was found.
                candidates.items.isEmpty() -> {
                    Text(
                        text = if (candidates.showAll) {
                            "Никого не нашли"
                        } else {
                            "Подходящих курьеров нет — включите «Все курьеры города»"
                        },
                        color = CourierColors.textSecondary,
                        fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    )
                }
                else -> {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by courierUserId so that their identity survives
                        // filtering and searching. LazyColumn requires these keys to be unique, so
                        // a repeated id in items would fail at runtime.
                        items(
                            items = candidates.items,
                            key = { it.courierUserId },
                        ) { candidate ->
                            DispatchCourierRow(
                                courier = candidate,
                                timezone = tz,
                                isLoading = state.assigningUserId == candidate.courierUserId,
                                enabled = state.assigningUserId == null,
                                onAssign = { vm.askAssign(candidate) },
                            )
                        }
                    }
                }
            }
        }
        // Bottom breathing room, so the last row or message does not sit flush against the
        // navigation bar padding.
        Spacer(Modifier.height(8.dp))
    }
}
