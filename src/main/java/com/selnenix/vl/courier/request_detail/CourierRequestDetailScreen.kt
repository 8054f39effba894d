/*
 * One courier request as the nav graph's Request route shows it. A customer's request is drawn by
 * CustomerDeliveryDetails (status, courier, map, cost, review, history, cancel); the job and planned
 * views are read-only and show the route, the history and, for a planned request, the volunteer
 * button. The status is polled every ten seconds while the screen is shown.
 */
package com.selnenix.vl.courier.request_detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebView
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.ui.KupolTopBar
import kotlinx.coroutines.delay

/**
 * Reads the view model's uiState and the order-call state. A Content state that is not read-only
 * goes to CustomerDeliveryDetails; a read-only one is drawn as a list of status, route, volunteer
 * and history.
 */
@Composable
internal fun CourierRequestDetailScreen(
    vm: CourierRequestDetailViewModel,
    onBack: () -> Unit,
    onCallCourier: (String) -> Unit,
    onCancelRequest: () -> Unit,
    onRateCourier: () -> Unit,
) {
    val state by vm.uiState.collectAsState()
    // The order-call state is collected here only so it can be passed into
    // CustomerDeliveryDetails.
    val orderCallState by vm.orderCall.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    // pollDeliveryLoop runs in this effect's coroutine. It is cancelled when the screen leaves
    // composition and restarted only for a different vm.
    LaunchedEffect(vm) { pollDeliveryLoop(vm) }
    // content is null for Loading and Error, so the title falls back to "Доставка" and the copy
    // action is hidden.
    val content = state as? CourierRequestDetailUiState.Content
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        KupolTopBar(
            title = content?.item?.publicCode?.let { "Доставка $it" } ?: "Доставка",
            onBack = onBack,
            actions = {
                content?.item?.publicCode?.takeIf { it.isNotBlank() }?.let { code ->
                    IconButton(onClick = { clipboard.setText(AnnotatedString(code)) }) {
                        // This icon button is offered only for a non-blank public code, and a tap
                        // puts that code on the clipboard.
                        ComposableSingletonsCourierRequestDetailScreen.lambda1421008420()
                    }
                }
            },
        )
        when (val current = state) {
            is CourierRequestDetailUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is CourierRequestDetailUiState.Error -> Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(current.message, color = MaterialTheme.colorScheme.error)
                // Retry calls refresh on the view model; the polling effect above keeps running
                // alongside it.
                OutlinedButton(onClick = vm::refresh) { Text("Повторить") }
            }
            is CourierRequestDetailUiState.Content -> if (!current.isReadOnly) {
                // weight(1f) gives the details whatever height is left under the ticker line.
                Column(Modifier.fillMaxSize()) {
                    TickerLine(current)
                    CustomerDeliveryDetails(
                        state = current,
                        userId = vm.userId,
                        orderCallState = orderCallState,
                        onOrderCall = vm::startOrderCall,
                        onCancelClick = onCancelRequest,
                        onReviewClick = onRateCourier,
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                // Each row has a fixed string key, so rows that appear or disappear between polls
                // do not shift the other rows' state.
                LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item(key = "status") {
                        CourierSectionCard {
                            Text(customerDeliveryStatus(current.item.status), style = MaterialTheme.typography.titleLarge)
                            // The address line is drawn only when cleanDisplayText returns a
                            // non-null text.
                            CourierRequestDetailFormat.cleanDisplayText(current.item.deliveryAddress)?.let { Text(it) }
                            // The call button appears only when an accepted courier has a
                            // non-blank phone, and it passes that phone to onCallCourier.
                            current.item.acceptedCourier?.phone?.takeIf { it.isNotBlank() }?.let { phone ->
                                OutlinedButton(onClick = { onCallCourier(phone) }) { Text("Позвонить курьеру") }
                            }
                        }
                    }
                    (current.routeInfo as? RouteInfoState.Visible)?.let { route ->
                        item(key = "route") {
                            CourierSectionCard {
                                // The WebView's tag holds the last html it loaded, so a
                                // recomposition with the same route html does not reload the page.
                                // The asset base URL lets the page refer to files in the app's
                                // assets.
                                AndroidView(
                                    factory = { WebView(it).apply { settings.javaScriptEnabled = true } },
                                    modifier = Modifier.fillMaxWidth().height(220.dp),
                                    update = { view ->
                                        if (view.tag != route.html) {
                                            view.tag = route.html
                                            view.loadDataWithBaseURL("file:///android_asset/", route.html, "text/html", "UTF-8", null)
                                        }
                                    },
                                )
                                route.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                            }
                        }
                    }
                    // The button exists only when volunteer state is present. Its label follows
                    // isActive, and it shows loading while isUpdating.
                    current.volunteer?.let { volunteer ->
                        item(key = "volunteer") {
                            CourierPrimaryButton(
                                text = if (volunteer.isActive) "Отозвать отклик" else "Откликнуться",
                                onClick = vm::toggleVolunteer,
                                loading = volunteer.isUpdating,
                            )
                        }
                    }
                    // The history card is left out when the timeline is empty.
                    if (current.timeline.isNotEmpty()) {
                        item(key = "history") { CourierSectionCard { TimelineEntries(current.timeline) } }
                    }
                }
            }
        }
    }
}

/** The courier search line under the header; the searching and offer timers tick every second. */
@Composable
private fun TickerLine(content: CourierRequestDetailUiState.Content) {
    // Branches on the type of ticker; the Searching and WaitingOffer timers are worked out from
    // the clock.
    val ticker = content.tickerState
    // Nothing is drawn for None or for delivered or canceled requests. Because this return comes
    // before the effect, the one-second loop also stops once either becomes true.
    if (ticker is CourierTickerState.None || content.item.status in setOf("delivered", "canceled")) return
    // now is remembered per ticker value, so a new ticker starts again from the current time.
    val now = remember(ticker) { mutableLongStateOf(System.currentTimeMillis()) }
    // The one-second loop runs only for dynamic tickers. It is cancelled when ticker changes or
    // when this line leaves composition.
    if (ticker.isDynamic()) {
        LaunchedEffect(ticker) { while (true) { delay(1_000); now.longValue = System.currentTimeMillis() } }
    }
    // Negative spans are clamped to zero. Example: 125400 ms gives 125 s, shown as "02:05"; a
    // WaitingOffer whose expiry has passed shows "00:00".
    fun clock(ms: Long): String = (ms.coerceAtLeast(0) / 1000).let { "%02d:%02d".format(it / 60, it % 60) }
    val text = when (ticker) {
        is CourierTickerState.Searching -> "Ищем курьера · ${clock(now.longValue - ticker.startedAtMs)}"
        is CourierTickerState.WaitingOffer -> "Ждём ответа курьера · ${clock(ticker.expiresAtMs - now.longValue)}"
        is CourierTickerState.Found -> "Курьер: ${ticker.courierName}"
        is CourierTickerState.Static -> ticker.text
        // None has already returned above; this branch only makes the when exhaustive.
        CourierTickerState.None -> return
    }
    Text(text, Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.labelLarge)
}

/** The delivery history: a date heading where the day changes, then the time, title and note. */
@Composable
internal fun TimelineEntries(timeline: List<CourierTimelineEntry>) {
    // Entries are drawn in list order. A date heading appears only on entries that carry a
    // dateHeader, and a note line only when note is set.
    timeline.forEach { entry ->
        entry.dateHeader?.let { Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary) }
        DeliveryFact(entry.title, entry.timeLabel)
        entry.note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
