/*
 * Renders the carpool screen: a gradient top bar with three section tabs, and below it one
 * animated content area that shows the feed, the responses or the user's own rides and requests,
 * depending on the view model's section index. Every section reads one shared ui state snapshot
 * from the view model. Every user action goes back to the view model as a callback. The screen
 * also holds two pieces of local state: the response being rated and the last action error. These
 * drive a rating dialog and an alert dialog, while the ride and request detail sheets follow the
 * view model's own selection fields. The file ends with plain formatting helpers that turn server
 * strings and numbers into Russian labels, in Moscow time, for cards in this and other sections.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.carpool.CarpoolRequestDto
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.CarpoolRideDto
import com.selnenix.vl.carpool.feed.CarpoolFeedViewModel
import com.selnenix.vl.carpool.request_details.RequestDetailsSheet
import com.selnenix.vl.carpool.ride_details.components.RideDetailsSheet

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Brush

/**
 * Every parsed timestamp is shown in this zone whatever the device zone is, so a ride reads the
 * same time on every phone.
 */
private val moscowZone: ZoneId = ZoneId.of("Europe/Moscow")
/**
 * Time-only pattern used by formatRideTime, for example 12:30.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Day, month and time pattern used by formatDateTime, with no year, for example 05.03 12:30.
 */
private val dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

/**
 * Главный экран модуля «Попутчики». Оболочка с верхней панелью и
 * переключаемыми секциями. Контент секций вынесен в FeedSection/ResponsesSection/MySection,
 * мини-компоненты — в отдельные файлы.
 */
@Composable
fun CarpoolFeedScreen(
    vm: CarpoolFeedViewModel,
    onBack: () -> Unit,
    onOpenRide: (CarpoolRideDto) -> Unit,
    onOpenRequest: (CarpoolRequestDto) -> Unit,
    onCreateRide: () -> Unit,
    onCreateRequest: () -> Unit,
) {
    // Read once per composition and handed to every section and the top bar, so all of them draw
    // from the same snapshot.
    val uiState = vm.uiState
    // Holds a response only after its primary button is pressed while its status is completed.
    // Non-null shows RatingDialog, and the value is cleared on dismiss or right after a rating is
    // sent.
    var ratingResponse by remember { mutableStateOf<CarpoolResponseDto?>(null) }
    // Shared error sink: the onError callbacks of the primary, reject and rate handlers all write
    // here, and a non-null value shows the alert dialog further down.
    var actionError by remember { mutableStateOf<String?>(null) }

    CarpoolTheme {
        Scaffold(
            topBar = {
                CarpoolFeedTopBar(
                    currentSection = uiState.section,
                    pendingBadge = uiState.pendingBadge,
                    onBack = onBack,
                    onSectionChange = { vm.setSection(it) },
                )
            },
            containerColor = CarpoolColors.screenBackground,
        ) { innerPadding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // Created outside AnimatedContent and passed to all three sections, so one scroll
                // state is reused across section switches. The floating button visibility below
                // can read it whichever section is shown.
                val listState: LazyListState = rememberLazyListState()
                // derivedStateOf makes readers recompose only when the boolean flips, not on every
                // scroll frame. The value is true when the first item is visible or when no scroll
                // is running. It is false only while a fling or drag is in progress with the first
                // item off screen.
                val isListAtTop = remember {
                    derivedStateOf {
                        listState.firstVisibleItemIndex == 0 || !listState.isScrollInProgress
                    }
                }

                // Section indices are compared to pick a slide direction. Going from 0 to 2 gives
                // direction 1, so the new content enters from the right (width * 1) and the old
                // one leaves to the left (-width * 1). Going from 2 to 0 mirrors this.
                AnimatedContent(
                    targetState = uiState.section,
                    transitionSpec = {
                        val direction = if (targetState > initialState) 1 else -1
                        (slideInHorizontally(tween(220)) { width -> width * direction } + fadeIn(tween(200))) togetherWith
                            (slideOutHorizontally(tween(180)) { width -> -width * direction } + fadeOut(tween(180)))
                    },
                    label = "section_content",
                ) { currentSection ->
                    when (currentSection) {
                        // Section 0 is the feed. Day and tab changes only call the view model,
                        // which is expected to publish a new uiState that recomposes this branch.
                        0 -> FeedSection(
                            uiState = uiState,
                            listState = listState,
                            onOpenRide = onOpenRide,
                            onOpenRequest = onOpenRequest,
                            onFeedTab = { vm.setFeedTab(it) },
                            onRideDay = { vm.setRideDay(it) },
                            onRequestDay = { vm.setRequestDay(it) },
                            onCreateRide = onCreateRide,
                            onCreateRequest = onCreateRequest,
                        )
                        // Section 1 is responses. The accept callback branches here: a status of
                        // completed, compared after trim and lowercase so " Completed " also
                        // matches, opens the rating dialog instead of calling the view model. Any
                        // other status goes to handleResponsePrimary, with isIncoming true only
                        // while the inner responses tab is 0.
                        1 -> ResponsesSection(
                            uiState = uiState,
                            listState = listState,
                            onResponsesTab = { vm.setResponsesTab(it) },
                            onAccept = { response ->
                                if (response.status.trim().lowercase() == "completed") {
                                    // No view model call happens here; the rating is sent later
                                    // from RatingDialog's onRate.
                                    ratingResponse = response
                                } else {
                                    // The original status string is passed unchanged, so the view
                                    // model sees the server value, not the normalised one used for
                                    // the completed check above.
                                    vm.handleResponsePrimary(
                                        responseId = response.id,
                                        status = response.status,
                                        isIncoming = uiState.responsesTab == 0,
                                        onError = { actionError = it },
                                    )
                                }
                            },
                            onReject = { response ->
                                vm.handleResponseReject(
                                    responseId = response.id,
                                    onError = { actionError = it },
                                )
                            },
                        )
                        // Section 2 is the user's own items. Only rides are openable here, since
                        // no request callback is passed in.
                        2 -> MySection(
                            uiState = uiState,
                            listState = listState,
                            onMyTab = { vm.setMyTab(it) },
                            onOpenRide = onOpenRide,
                        )
                    }
                }

                // Floating action bar — только в секции «Лента»
                if (uiState.section == 0) {
                    // The floating button exists only in the feed section and fades with
                    // isListAtTop. It sits above the navigation bar, and its label and action both
                    // follow feedTab: 0 creates a ride, any other value creates a request.
                    AnimatedVisibility(
                        visible = isListAtTop.value,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 28.dp)
                            .navigationBarsPadding(),
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        // Same actions as the empty-state buttons in FeedSection, reachable even
                        // when the list has items.
                        ExtendedFloatingActionButton(
                            text = {
                                Text(
                                    if (uiState.feedTab == 0) "Предложить поездку"
                                    else "Добавить запрос",
                                    fontWeight = FontWeight.SemiBold,
                                )
                            },
                            icon = {},
                            onClick = if (uiState.feedTab == 0) onCreateRide else onCreateRequest,
                            containerColor = CarpoolColors.primary,
                            contentColor = Color.White,
                        )
                    }
                }
            }
        }

        // Диалог оценки
        val response = ratingResponse
        // The non-null value is copied to a local first, so the lambdas keep the response id even
        // after ratingResponse is set back to null. onRate closes the dialog immediately after
        // calling the view model, without waiting for the result. A later failure still surfaces
        // through actionError.
        if (response != null) {
            // Drawn after the Scaffold inside the theme, so it overlays the whole screen.
            RatingDialog(
                onDismiss = { ratingResponse = null },
                onRate = { rating, comment ->
                    vm.handleResponseRate(
                        responseId = response.id,
                        rating = rating,
                        comment = comment,
                        onError = { actionError = it },
                    )
                    ratingResponse = null
                },
            )
        }

        // Local copy lets Text take a non-null String inside the dialog lambda.
        val errorText = actionError
        // Both tapping outside and pressing OK clear the error, so one error shows at most once.
        if (errorText != null) {
            // Only the latest message is kept: a second failure before dismissal replaces the
            // first.
            AlertDialog(
                onDismissRequest = { actionError = null },
                confirmButton = {
                    TextButton(onClick = { actionError = null }) {
                        Text("OK")
                    }
                },
                text = { Text(errorText) },
            )
        }

        // Bottom sheet с деталями запроса
        val selectedRequest = vm.selectedRequest
        // Sheet visibility is owned by the view model: the sheet shows while selectedRequest is
        // non-null, and dismissing asks the view model to clear it.
        if (selectedRequest != null) {
            RequestDetailsSheet(
                request = selectedRequest,
                model = vm,
                onDismiss = { vm.dismissRequest() },
            )
        }

        // Bottom sheet с деталями поездки
        val selectedRide = vm.selectedRide
        // Same pattern for rides. autoRate and source are read from the view model together with
        // the selection and passed through unchanged.
        if (selectedRide != null) {
            RideDetailsSheet(
                ride = selectedRide,
                model = vm,
                autoRate = vm.selectedRideAutoRate,
                source = vm.selectedRideSource,
                onDismiss = { vm.dismissRide() },
            )
        }
    }
}

// ── FEED SECTION ────────────────────────────────────

@Composable
private fun FeedSection(
    uiState: com.selnenix.vl.carpool.feed.CarpoolFeedUiState,
    listState: LazyListState,
    onOpenRide: (CarpoolRideDto) -> Unit,
    onOpenRequest: (CarpoolRequestDto) -> Unit,
    onFeedTab: (Int) -> Unit,
    onRideDay: (Int) -> Unit,
    onRequestDay: (Int) -> Unit,
    onCreateRide: () -> Unit,
    onCreateRequest: () -> Unit,
) {
    // Bottom padding is 110dp here against 80dp in the other sections, leaving room for the
    // floating button that only this section shows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 110.dp),
    ) {
        // The tab row is an item of the list itself, so it scrolls away with the content rather
        // than staying pinned.
        item {
            InnerTabRow(
                tabs = listOf(
                    "Поездки" to uiState.ridesCount.toString(),
                    "Попутчики" to uiState.requestsCount.toString(),
                ),
                selectedTab = uiState.feedTab,
                onSelect = onFeedTab,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }

        // feedTab 0 shows rides, and any other value shows passenger requests.
        if (uiState.feedTab == 0) {
            item {
                val todayText = "Сегодня (${uiState.todayRidesCount})"
                val tomorrowText = "Завтра (${uiState.tomorrowRidesCount})"
                // The summary follows the selected day: 0 means today and any other value
                // tomorrow. For example, rideDay 1 with tomorrowRidesCount 3 gives "3 поездки
                // завтра".
                val summary = when {
                    uiState.rideDay == 0 -> "${uiState.todayRidesCount} ${pluralRu(uiState.todayRidesCount, "поездка", "поездки", "поездок")} сегодня"
                    else -> "${uiState.tomorrowRidesCount} ${pluralRu(uiState.tomorrowRidesCount, "поездка", "поездки", "поездок")} завтра"
                }
                // A and B map to day indices 0 and 1, the same values that the summary and
                // empty-state texts test.
                DayFilterRow(
                    selectedDay = uiState.rideDay,
                    dayAButton = todayText,
                    dayBButton = tomorrowText,
                    onSelectA = { onRideDay(0) },
                    onSelectB = { onRideDay(1) },
                    summaryText = summary.takeIf {
                        // takeIf drops the summary when the selected day has no rides, because the
                        // empty state below already says so.
                        when (uiState.rideDay) {
                            0 -> uiState.todayRidesCount > 0
                            else -> uiState.tomorrowRidesCount > 0
                        }
                    },
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            when {
                // Loading is checked before emptiness, so an empty list during a load shows the
                // placeholder, not the empty state. Keys use ride ids, which must be unique within
                // the list, because LazyColumn rejects duplicate keys.
                uiState.isLoading -> item { RidesLoading() }
                // Title and subtitle differ only for rideDay 1. Any other day value uses the today
                // wording.
                uiState.ridesForDay.isEmpty() -> item {
                    EmptyState(
                        title = if (uiState.rideDay == 1) "Нет поездок на завтра"
                        else "Нет поездок на сегодня",
                        subtitle = if (uiState.rideDay == 1) "Предложите поездку первым"
                        else "Будьте первым — предложите поездку",
                        actionLabel = "Предложить поездку",
                        onAction = onCreateRide,
                    )
                }
                else -> items(uiState.ridesForDay, key = { it.id }) { ride ->
                    RideFeedItem(ride, onOpenRide)
                }
            }
        } else {
            // Request counts are shown on the chips the same way as rides, but this branch passes
            // no summary line.
            item {
                val todayText = "Сегодня (${uiState.todayRequestsCount})"
                val tomorrowText = "Завтра (${uiState.tomorrowRequestsCount})"
                DayFilterRow(
                    selectedDay = uiState.requestDay,
                    dayAButton = todayText,
                    dayBButton = tomorrowText,
                    onSelectA = { onRequestDay(0) },
                    onSelectB = { onRequestDay(1) },
                    summaryText = null,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            when {
                // Same order as for rides: loading, then empty, then the keyed list of requests.
                uiState.isLoading -> item { RequestsLoading() }
                // The subtitle is the same for both days; only the title names the day.
                uiState.requestsForDay.isEmpty() -> item {
                    EmptyState(
                        title = if (uiState.requestDay == 1) "Нет попутчиков на завтра"
                        else "Нет попутчиков на сегодня",
                        subtitle = "Добавьте свой запрос и найдите поездку",
                        actionLabel = "Добавить запрос",
                        onAction = onCreateRequest,
                    )
                }
                else -> items(uiState.requestsForDay, key = { it.id }) { request ->
                    RequestFeedItem(request, onOpenRequest)
                }
            }
        }
    }
}

// ── RESPONSES SECTION ───────────────────────────────

@Composable
private fun ResponsesSection(
    uiState: com.selnenix.vl.carpool.feed.CarpoolFeedUiState,
    listState: LazyListState,
    onResponsesTab: (Int) -> Unit,
    onAccept: (CarpoolResponseDto) -> Unit,
    onReject: (CarpoolResponseDto) -> Unit,
) {
    // Passed to each card so it can tell the user's own side of a response.
    val currentUserId = uiState.currentUserId
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 80.dp),
    ) {
        // Tabs carry no counts here; only the top bar shows a pending badge for this section.
        item {
            InnerTabRow(
                tabs = listOf(
                    "Входящие" to null,
                    "Исходящие" to null,
                ),
                selectedTab = uiState.responsesTab,
                onSelect = onResponsesTab,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }

        // The counters line appears only when the view model has provided counters. With null, the
        // list starts straight after the tabs.
        uiState.responseCounters?.let { counters ->
            item {
                // All four totals come from one counters object, so they stay consistent with each
                // other even if the list below is filtered by tab.
                Text(
                    text = "Всего: ${counters.total} • Ожидают: ${counters.pending} • Принятые: ${counters.accepted} • Завершены: ${counters.completed}",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = CarpoolColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }

        when {
            // Loading takes priority over emptiness, as in the feed. Only activeResponses, not a
            // per-tab list chosen here, are rendered.
            uiState.isResponsesLoading -> item { ResponsesLoading() }
            uiState.activeResponses.isEmpty() -> item { ResponsesEmpty() }
            else -> items(uiState.activeResponses, key = { it.id }) { response ->
                ResponseFeedItem(
                    response = response,
                    currentUserId = currentUserId,
                    onAccept = onAccept,
                    onReject = onReject,
                )
            }
        }
    }
}

// ── MY SECTION ──────────────────────────────────────

@Composable
private fun MySection(
    uiState: com.selnenix.vl.carpool.feed.CarpoolFeedUiState,
    listState: LazyListState,
    onMyTab: (Int) -> Unit,
    onOpenRide: (CarpoolRideDto) -> Unit,
) {
    // The list has the same structure as the other sections, but with no floating button, so it
    // uses the smaller bottom padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 80.dp),
    ) {
        item {
            InnerTabRow(
                tabs = listOf(
                    "Мои поездки" to null,
                    "Мои запросы" to null,
                ),
                selectedTab = uiState.myTab,
                onSelect = onMyTab,
                modifier = Modifier.padding(bottom = 10.dp),
            )
        }

        when {
            // The loading check covers both tabs. Once loaded, myTab 0 shows rides and any other
            // value shows requests.
            uiState.isMyLoading -> item { MyLoading() }
            uiState.myTab == 0 -> {
                // Each tab has its own empty placeholder.
                if (uiState.myRides.isEmpty()) {
                    item { MyRidesEmpty() }
                } else {
                    // Rides open through the same onOpenRide used by the feed.
                    items(uiState.myRides, key = { it.id }) { ride ->
                        MyRideItem(ride, onOpenRide)
                    }
                }
            }
            else -> {
                // Request items get no click callback.
                if (uiState.myRequests.isEmpty()) {
                    item { MyRequestsEmpty() }
                } else {
                    // Keys are request ids; duplicates would make LazyColumn throw.
                    items(uiState.myRequests, key = { it.id }) { request ->
                        MyRequestItem(request)
                    }
                }
            }
        }
    }
}

// ── ВНУТРЕННИЙ ТАБ-БАР ──────────────────────────────

@Composable
fun InnerTabRow(
    tabs: List<Pair<String, String?>>,
    selectedTab: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Segmented control. Each tab takes weight 1f, so all tabs share the width equally whatever
    // the label length. A selectedTab outside the list's indices highlights no tab.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFEEF2F8), RoundedCornerShape(11.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each Pair is destructured into label and optional count, and the list position is the
        // index reported to onSelect.
        tabs.forEachIndexed { index, (title, count) ->
            val isSelected = selectedTab == index
            // The selected tab is lifted with a white fill and a 2dp shadow, while the others are
            // transparent over the grey track.
            Surface(
                onClick = { onSelect(index) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                color = if (isSelected) Color.White else Color.Transparent,
                shadowElevation = if (isSelected) 2.dp else 0.dp,
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // Colour and weight both switch with selection, so the active tab stays
                    // readable on its white fill.
                    Text(
                        text = title,
                        color = if (isSelected) Color(0xFF344054) else CarpoolColors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    )
                    // A count shows only when it is non-null and non-blank. "0" still shows, which
                    // is why the top bar turns a zero badge into null before passing it.
                    if (!count.isNullOrBlank()) {
                        Spacer(Modifier.size(4.dp))
                        Text(
                            text = count,
                            color = if (isSelected) CarpoolColors.primaryDark else Color(0xFF475467),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

// ── ПУСТОЕ СОСТОЯНИЕ ────────────────────────────────

@Composable
fun EmptyState(
    title: String,
    subtitle: String,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Shared card for "nothing here" messages. The action button is added only when both a label
    // and a callback are given, so either null hides it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CarpoolColors.cardBackground, RoundedCornerShape(14.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = CarpoolColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = subtitle,
            color = CarpoolColors.textSecondary,
            fontSize = 14.sp,
        )
        // Both values are needed for a button, because a label with no action or an action with no
        // label would be useless.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(12.dp))
            Surface(
                onClick = onAction,
                shape = RoundedCornerShape(10.dp),
                color = CarpoolColors.primary,
            ) {
                Text(
                    text = actionLabel,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// ── ДИАЛОГ ОЦЕНКИ ───────────────────────────────────

@Composable
private fun RatingDialog(
    onDismiss: () -> Unit,
    onRate: (Int, String?) -> Unit,
) {
    // 0 means no star chosen yet. The state lives inside the dialog, so each time the dialog
    // reopens it starts from 0.
    var rating by remember { mutableIntStateOf(0) }

    // Tapping outside calls the same onDismiss as the skip button, so closing the dialog never
    // sends a rating.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (rating > 0) onRate(rating, null)
                },
                enabled = rating > 0,
            ) {
                Text("Отправить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Пропустить")
            }
        },
        title = {
            Text("Оцените поездку")
        },
        text = {
            Column {
                Text(
                    "Выберите оценку:",
                    color = CarpoolColors.textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Star s is lit when rating >= s. Tapping the third star sets 3 and lights
                    // stars 1 to 3, and tapping a lower star lowers the rating.
                    for (s in 1..5) {
                        Surface(
                            onClick = { rating = s },
                            shape = RoundedCornerShape(8.dp),
                            color = if (rating >= s) Color(0xFFFFF3CD)
                            else Color(0xFFF1F5F9),
                        ) {
                            Text(
                                "★",
                                modifier = Modifier.padding(6.dp),
                                color = if (rating >= s) CarpoolColors.star else Color(0xFFCBD5E1),
                                fontSize = 24.sp,
                            )
                        }
                    }
                }
                // The caption appears only after a star is picked.
                if (rating > 0) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = when (rating) {
                            5 -> "5 — Отлично"
                            4 -> "4 — Хорошо"
                            3 -> "3 — Нормально"
                            2 -> "2 — Плохо"
                            else -> "1 — Очень плохо"
                        },
                        color = CarpoolColors.textLabel,
                        fontSize = 13.sp,
                    )
                }
            }
        },
    )
}

// ── УТИЛИТЫ (shared между sections) ──────────────────

internal fun formatRideTime(raw: String): String {
    // Tries a zoned timestamp first, converting the instant to Moscow time. For example, 09:30 at
    // offset +00:00 prints 12:30, since Moscow is three hours ahead. A timestamp without an offset
    // is taken as already in Moscow time. Input that fails both parses comes back trimmed.
    val trimmed = raw.trim()
    // Blank input is returned untouched, not trimmed.
    if (trimmed.isBlank()) return raw
    // Catching Throwable means any parse failure falls through to the next format instead of
    // crashing composition.
    return try {
        OffsetDateTime.parse(trimmed)
            .atZoneSameInstant(moscowZone)
            .format(timeFormatter)
    } catch (_: Throwable) {
        try {
            LocalDateTime.parse(trimmed)
                .atZone(moscowZone)
                .format(timeFormatter)
        } catch (_: Throwable) {
            trimmed
        }
    }
}

/**
 * Same two-step parse as formatRideTime, but the output includes day and month.
 */
internal fun formatDateTime(raw: String): String {
    val trimmed = raw.trim()
    // A blank value shows a dash instead of an empty label.
    if (trimmed.isBlank()) return "-"
    return try {
        OffsetDateTime.parse(trimmed)
            .atZoneSameInstant(moscowZone)
            .format(dateTimeFormatter)
    } catch (_: Throwable) {
        try {
            LocalDateTime.parse(trimmed)
                .atZone(moscowZone)
                .format(dateTimeFormatter)
        } catch (_: Throwable) {
            // After both parses fail, the original untrimmed string is returned.
            raw
        }
    }
}

internal fun formatSeats(seatsFree: Int): String {
    // Negative counts are clamped, so -2 prints "0 мест".
    val count = seatsFree.coerceAtLeast(0)
    return "$count ${pluralRu(count, "место", "места", "мест")}"
}

/**
 * The name is reduced by extractFirstName. Only verified == true adds the check mark; null counts
 * as not verified.
 */
internal fun buildDriverLabel(name: String?, verified: Boolean?): String {
    val firstName = extractFirstName(name)
    // trim removes the trailing space left when no check mark is added.
    return "Водитель: $firstName ${if (verified == true) "✓" else ""}".trim()
}

/**
 * Brand and model are joined with a space, and the plate is appended after a bullet. For example,
 * brand "Lada", blank model and plate "A123" give "Lada • A123".
 */
internal fun buildCarLabel(brand: String?, model: String?, plate: String?): String {
    val brandValue = brand?.trim().orEmpty()
    val modelValue = model?.trim().orEmpty()
    val plateValue = plate?.trim().orEmpty()
    // With neither brand nor model, the result is empty even if a plate is present.
    if (brandValue.isBlank() && modelValue.isBlank()) return ""
    val parts = listOf(brandValue, modelValue).filter { it.isNotBlank() }.joinToString(" ")
    return if (plateValue.isNotBlank()) "$parts • $plateValue" else parts
}

/**
 * Returns null for a null, zero or negative amount, and for any type other than fuel or coffee.
 * The type is compared after trim and lowercase.
 */
internal fun buildCompensationLabel(type: String?, amount: Int?): String? {
    val safeAmount = amount ?: return null
    if (safeAmount <= 0) return null
    return when (type?.trim()?.lowercase()) {
        "fuel" -> "⛽ $safeAmount ₽"
        "coffee" -> "☕ $safeAmount ₽"
        else -> null
    }
}

/**
 * Only a date equal to tomorrow in Moscow gets the tomorrow wording. Today, past dates and dates
 * that fail ISO parsing all get the today wording.
 */
internal fun buildRequestTimeLabel(request: CarpoolRequestDto): String {
    val after = request.timeAfter?.trim().orEmpty()
    val tomorrow = LocalDate.now(moscowZone).plusDays(1)
    // runCatching turns a malformed date into null, which never equals tomorrow.
    val targetDate = runCatching { LocalDate.parse(request.date.trim()) }.getOrNull()
    return if (targetDate == tomorrow) {
        if (after.isNotBlank()) "Завтра после $after" else "Завтра"
    } else {
        if (after.isNotBlank()) "Сегодня после $after" else "Сегодня"
    }
}

/**
 * Splits on runs of whitespace. With two or more words it returns the second, so "A B C" gives
 * "B". A single word is returned as is, and a blank name falls back to the generic driver word.
 */
internal fun extractFirstName(name: String?): String {
    val clean = name.orEmpty().trim()
    if (clean.isBlank()) return "Водитель"
    val parts = clean.split(Regex("\\s+")).filter { it.isNotBlank() }
    return if (parts.size >= 2) parts[1] else parts[0]
}

/**
 * Needs a positive finite average and at least three ratings. For example, 4.67 with count 5
 * prints "4.7". format uses the default locale, so the decimal mark may be a comma.
 */
internal fun formatDriverRating(avg: Double?, count: Int): String {
    val value = avg?.takeIf { it > 0.0 && it.isFinite() } ?: return "нет оценок"
    return if (count < 3) "нет оценок" else "%.1f".format(value)
}

/**
 * Same thresholds as the driver rating, but the count is appended: 4.67 with 5 ratings prints "4.7
 * (5)".
 */
internal fun formatPassengerRating(avg: Double?, count: Int): String {
    val value = avg?.takeIf { it > 0.0 && it.isFinite() } ?: return "нет оценок"
    return if (count >= 3) "%.1f (%d)".format(value, count) else "нет оценок"
}

/**
 * Russian plural choice from the last one and two digits. 1 and 21 take one; 2 to 4 and 22 to 24
 * take few; 11 to 14, 5 to 20 and 0 take many. For example, 21 gives поездка and 12 gives поездок.
 */
private fun pluralRu(value: Int, one: String, few: String, many: String): String {
    val abs = value % 10
    val abs100 = value % 100
    return when {
        abs == 1 && abs100 != 11 -> one
        abs in 2..4 && abs100 !in 12..14 -> few
        else -> many
    }
}

// ── ВЕРХНЯЯ ПАНЕЛЬ И МИНИ-КОМПОНЕНТЫ СЕКЦИЙ ──────────

@Composable
private fun CarpoolFeedTopBar(
    currentSection: Int,
    pendingBadge: Int,
    onBack: () -> Unit,
    onSectionChange: (Int) -> Unit,
) {
    // The gradient is drawn before statusBarsPadding, so it also fills behind the status bar while
    // the content sits below it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(CarpoolColors.gradientStart, CarpoolColors.gradientEnd)))
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Color.White)
            }
            Text("Попутчики", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The responses tab carries the count of responses waiting for a decision.
        InnerTabRow(
            tabs = listOf("Лента" to null, "Отклики" to pendingBadge.takeIf { it > 0 }?.toString(), "Мои" to null),
            selectedTab = currentSection,
            onSelect = onSectionChange,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 6.dp),
        )
    }
}

/**
 * Two filter chips for day indices 0 and 1. Any other selectedDay leaves both unselected. The
 * summary line is added under the chips only when non-null.
 */
@Composable
private fun DayFilterRow(
    selectedDay: Int,
    dayAButton: String,
    dayBButton: String,
    onSelectA: () -> Unit,
    onSelectB: () -> Unit,
    summaryText: String?,
    modifier: Modifier = Modifier,
) {
    // Column stacks the chips and the optional summary, so the passed modifier applies to both.
    Column(modifier) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = selectedDay == 0, onClick = onSelectA, label = { Text(dayAButton) })
            FilterChip(selected = selectedDay == 1, onClick = onSelectB, label = { Text(dayBButton) })
        }
        if (summaryText != null) Text(summaryText, color = CarpoolColors.textSecondary, fontSize = 12.sp)
    }
}

/**
 * Loading and empty placeholders each pass their item scope receiver to the matching member of
 * ComposableSingletonsCarpoolFeedScreen.
 */
@Composable private fun LazyItemScope.RidesLoading() = ComposableSingletonsCarpoolFeedScreen.feedShimmerItem(this)
@Composable private fun LazyItemScope.RequestsLoading() = ComposableSingletonsCarpoolFeedScreen.listShimmerItem(this)
@Composable private fun LazyItemScope.ResponsesLoading() = ComposableSingletonsCarpoolFeedScreen.responsesShimmerItem(this)
@Composable private fun LazyItemScope.MyLoading() = ComposableSingletonsCarpoolFeedScreen.myTripsShimmerItem(this)
@Composable private fun LazyItemScope.ResponsesEmpty() = ComposableSingletonsCarpoolFeedScreen.noResponsesItem(this)
@Composable private fun LazyItemScope.MyRidesEmpty() = ComposableSingletonsCarpoolFeedScreen.noMyTripsItem(this)
@Composable private fun LazyItemScope.MyRequestsEmpty() = ComposableSingletonsCarpoolFeedScreen.noMyRequestsItem(this)

/**
 * Wraps the ride in a one-element list and runs the returned item content with this scope and
 * index 0, so it always draws that single ride.
 */
@Composable
private fun LazyItemScope.RideFeedItem(ride: CarpoolRideDto, onOpenRide: (CarpoolRideDto) -> Unit) =
    FeedSectionRideItem(listOf(ride), onOpenRide)(this, 0)

/**
 * Same single-element pattern for a feed request.
 */
@Composable
private fun LazyItemScope.RequestFeedItem(request: CarpoolRequestDto, onOpenRequest: (CarpoolRequestDto) -> Unit) =
    FeedSectionRequestItem(listOf(request), onOpenRequest)(this, 0)

/**
 * Same pattern for a ride in the user's own list.
 */
@Composable
private fun LazyItemScope.MyRideItem(ride: CarpoolRideDto, onOpenRide: (CarpoolRideDto) -> Unit) =
    MySectionRideItem(listOf(ride), onOpenRide)(this, 0)

/**
 * Requests in the user's list use a builder with no click callback.
 */
@Composable
private fun LazyItemScope.MyRequestItem(request: CarpoolRequestDto) = MySectionItemContent(listOf(request))(this, 0)

/** A response on a ride the user drives is an incoming one: the user decides on it. */
@Composable
private fun ResponseFeedItem(
    response: CarpoolResponseDto,
    currentUserId: Long,
    onAccept: (CarpoolResponseDto) -> Unit,
    onReject: (CarpoolResponseDto) -> Unit,
) = ResponseCard(
    item = response,
    isPassenger = response.ride.driverId == currentUserId,
    currentUserId = currentUserId,
    dateLabel = formatDateTime(response.ride.departAt),
    onPrimary = onAccept,
    onSecondary = onReject,
)

/**
 * Clickable card for a ride. It shares its layout with MyRequestCard through MyItemBody, and the
 * 8dp bottom padding spaces cards in the list.
 */
@Composable
internal fun MyRideCard(title: String, subtitle: String, status: String, comment: String?, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CarpoolColors.cardBackground),
    ) { MyItemBody(title, subtitle, status, comment) }
}

/**
 * Same card as MyRideCard but with no onClick, so it does not react to taps.
 */
@Composable
internal fun MyRequestCard(routeTitle: String, subtitle: String, status: String, note: String?) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CarpoolColors.cardBackground),
    ) { MyItemBody(routeTitle, subtitle, status, note) }
}

/**
 * Title row with a status pill, then the subtitle and an optional note.
 */
@Composable
private fun MyItemBody(title: String, subtitle: String, status: String, note: String?) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = CarpoolColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Only "active", after trim and lowercase, shows the active pill. Any other status,
            // including blank, shows closed.
            val active = status.trim().lowercase() == "active"
            Text(
                if (active) "Активно" else "Закрыто",
                color = if (active) CarpoolColors.statusActive else CarpoolColors.statusClosed,
                fontSize = 11.sp,
                modifier = Modifier
                    .background(if (active) CarpoolColors.statusActiveBg else CarpoolColors.statusClosedBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
        }
        Text(subtitle, color = CarpoolColors.textSecondary, fontSize = 13.sp)
        // A null note adds no line; an empty string still adds an empty Text.
        if (note != null) Text(note, color = CarpoolColors.textHint, fontSize = 12.sp)
    }
}
