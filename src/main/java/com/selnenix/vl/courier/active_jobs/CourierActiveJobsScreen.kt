/*
 * Shows the courier's active delivery jobs from a view model's state and splits them into today,
 * tomorrow and other buckets picked with filter chips. The collected uiState drives the layout:
 * Loading shows a spinner, Error shows a message with a retry button, and Content shows an
 * optional notice, the chip row and a lazy list of cards. Bucketing, sorting, deadline text,
 * rewards and addresses all come from CourierActiveJobsLogic, and the composables here only key
 * and cache those results. A minute counter makes time-dependent values recompute. Pull-to-refresh
 * and the retry button both call vm.refresh, and the pull indicator closes once the content's
 * refreshing flag is false.
 */
package com.selnenix.vl.courier.active_jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierRobotAttention
import com.selnenix.vl.courier.request_detail.CourierRequestStatusUi
import com.selnenix.vl.ui.EnergyDrinks18PlusBadge
import com.selnenix.vl.ui.KupolTopBar
import kotlinx.coroutines.delay

@Composable
fun CourierActiveJobsScreen(
    vm: CourierActiveJobsViewModel,
    onBack: () -> Unit,
    onOpenJob: (Int) -> Unit,
) {
    // Each new value from the view model's uiState recomposes the whole screen.
    val uiState by vm.uiState.collectAsState()
    val pullToRefreshState = rememberPullToRefreshState()
    // content is null while loading or on error, so the header count and the refreshing flag fall
    // back to their defaults in those states.
    val content = uiState as? CourierActiveJobsUiState.Content
    val isRefreshing = content?.isRefreshing == true
    // The filter keys must match the bucket names that resolveBucket returns ("today", "tomorrow",
    // "other"), because FilterRow uses the same strings to look up counts. rememberSaveable keeps
    // the choice when the activity is recreated.
    var selectedFilter by rememberSaveable { mutableStateOf("today") }
    // The counter is not saveable and restarts at 0 after recreation. Only its changes matter,
    // because it is used purely as a remember and key input.
    val nowTick = remember { mutableIntStateOf(0) }
    // Ticks once a minute so the deadline labels get recomputed.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops when LaunchedEffect cancels its coroutine as
        // the screen leaves composition.
        while (true) {
            delay(60_000)
            nowTick.intValue++
        }
    }
    // The effect enters composition when a pull starts and is dropped when the pull ends, so it
    // runs once per pull. Outside Content there is nothing to refresh, so the indicator is closed
    // at once instead of spinning.
    if (pullToRefreshState.isRefreshing) {
        LaunchedEffect(Unit) {
            if (uiState is CourierActiveJobsUiState.Content) vm.refresh()
            else pullToRefreshState.endRefresh()
        }
    }
    // Closing the pull indicator relies on the view model setting isRefreshing back to false. The
    // effect also runs at first composition with false.
    LaunchedEffect(isRefreshing) {
        if (!isRefreshing) pullToRefreshState.endRefresh()
    }

    CourierCabinetTheme {
        Box(
            Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground)
                .nestedScroll(pullToRefreshState.nestedScrollConnection),
        ) {
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                // The header shows the size of the whole list across all buckets, not the filtered
                // count. While loading or on error it gets null.
                ActiveJobsHeroHeader(content?.items?.size, onBack)
                when (val state = uiState) {
                    is CourierActiveJobsUiState.Loading -> Box(
                        Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(color = CourierColors.info) }
                    is CourierActiveJobsUiState.Error -> ActiveJobsErrorState(state.message) { vm.refresh() }
                    is CourierActiveJobsUiState.Content -> {
                        // An explicit message from the state takes priority. The fixed cache
                        // notice appears only when there is no message and the data came from
                        // cache.
                        val cacheNotice = state.message
                            ?: if (state.fromCache) "Сохранённая копия. Актуальный статус проверим после подключения." else null
                        if (cacheNotice != null) Text(
                            cacheNotice,
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Chip counts are recounted on each minute tick, so the buckets follow each
                        // city's calendar day.
                        key(nowTick.intValue) { FilterRow(state.items, selectedFilter) { selectedFilter = it } }
                        // Filtering and sorting rerun when the list, the selected filter or the
                        // minute tick changes.
                        val filteredItems = remember(state.items, selectedFilter, nowTick.intValue) {
                            CourierActiveJobsLogic.filterAndSort(state.items, selectedFilter)
                        }
                        // The list can be empty here while other buckets still hold jobs, because
                        // only the selected bucket is shown.
                        if (filteredItems.isEmpty()) {
                            ActiveJobsEmptyState(modifier = Modifier.weight(1f))
                        } else {
                            LazyColumn(
                                Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .navigationBarsPadding(),
                                contentPadding = PaddingValues(12.dp, 8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Keying by id keeps each card's remembered state with its job
                                // when the list reorders. Ids must be unique in the filtered list,
                                // since LazyColumn rejects duplicate keys.
                                items(filteredItems, key = { it.id }) { item ->
                                    ActiveJobCard(item, nowTick.intValue, { onOpenJob(item.id) })
                                }
                            }
                        }
                    }
                }
            }
            // The container is drawn after the column, so it overlays the top of the content
            // rather than pushing it down.
            PullToRefreshContainer(
                state = pullToRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun ActiveJobsHeroHeader(total: Int?, onBack: () -> Unit) = KupolTopBar(
    "Активные заявки",
    subtitle = stringResource(R.string.courier_active_jobs_summary, total ?: 0),
    onBack = onBack,
)

@Composable
private fun FilterRow(
    items: List<CourierRequestSummaryDto>,
    selected: String,
    onFilter: (String) -> Unit,
) {
    // The remembered map is keyed only on the items. The per-minute recount happens because the
    // caller's key(nowTick) discards this composition and the map with it. Bucket names other than
    // the three chip keys are counted but never shown.
    val counts = remember(items) { items.groupingBy { CourierActiveJobsLogic.resolveBucket(it) }.eachCount() }
    Row(
        Modifier.fillMaxWidth().padding(12.dp, 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A bucket with no jobs is absent from the map, so it reads as 0.
        ActiveFilterChip(stringResource(R.string.courier_active_jobs_filter_today), counts["today"] ?: 0, selected == "today") { onFilter("today") }
        ActiveFilterChip(stringResource(R.string.courier_active_jobs_filter_tomorrow), counts["tomorrow"] ?: 0, selected == "tomorrow") { onFilter("tomorrow") }
        ActiveFilterChip(stringResource(R.string.courier_active_jobs_filter_other), counts["other"] ?: 0, selected == "other") { onFilter("other") }
    }
}

@Composable
private fun ActiveFilterChip(label: String, count: Int, selected: Boolean, onClick: () -> Unit) = FilterChip(
    selected,
    onClick,
    { Text(text = if (count > 0) "$label · $count" else label, style = MaterialTheme.typography.labelLarge) },
    shape = CircleShape,
    colors = FilterChipDefaults.filterChipColors(
        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
        selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ),
)

@Composable
fun ActiveJobCard(
    item: CourierRequestSummaryDto,
    nowTick: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The time is captured once per job and tick and then stays frozen between ticks. The deadline
    // text therefore changes at most once a minute, unless the job's own fields change.
    val now = remember(item.id, nowTick) { System.currentTimeMillis() }
    // The deadline is recomputed when the job's status or either time field changes. It still uses
    // the remembered now, so moving the clock forward depends on the tick.
    val deadline = remember(item.id, item.status, item.scheduledFor, item.deliveryDeadlineAt, nowTick) {
        CourierActiveJobsLogic.resolveListDeadline(item, now)
    }
    // Rewards, point title and destination are not remembered, so they are recomputed on every
    // recomposition of the card. A null result hides the matching row.
    val rewards = CourierActiveJobsLogic.listRewardTokens(item)
    val pointTitle = CourierActiveJobsLogic.listPointTitle(item)
    val destination = CourierActiveJobsLogic.listDestinationAddress(item)
    val visual = CourierRequestStatusUi.visual(item.status)
    Surface(
        modifier = modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(Modifier.padding(12.dp, 9.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A blank public code falls back to a fixed generic title, so the header row never
                // renders empty.
                Text(
                    item.publicCode.ifBlank { "Активная доставка" },
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.width(8.dp))
                CompactStatus(item.status, visual)
            }
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // When there is no reward, a weighted spacer takes its place so the deadline stays
                // pushed to the right edge.
                if (rewards != null) {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "+$rewards",
                            color = CourierColors.warningText,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Spacer(Modifier.width(3.dp))
                        Icon(
                            painterResource(R.drawable.ic_crystal),
                            null,
                            Modifier.size(13.dp),
                            tint = CourierColors.warning,
                        )
                    }
                } else Spacer(Modifier.weight(1f))
                if (deadline != null) CompactDeadline(deadline)
            }
            if (pointTitle != null) {
                Spacer(Modifier.height(5.dp))
                Text(
                    pointTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (destination != null) {
                Spacer(Modifier.height(1.dp))
                Text(
                    destination,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (item.containsEnergyDrinks18Plus) {
                Spacer(Modifier.height(5.dp))
                Compact18PlusLine()
            }
            CourierRobotAttention(item.robotNotification)
        }
    }
}

@Composable
private fun CompactStatus(status: String, visual: CourierRequestStatusUi.StatusVisual) = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    // Only the dot uses the status visual. The text next to it keeps the neutral variant colour.
    Box(Modifier.size(7.dp).background(visual.accent, CircleShape))
    Spacer(Modifier.width(5.dp))
    // The label is resolved from the raw status string with the current context, separately from
    // the visual lookup.
    Text(
        CourierRequestStatusUi.statusLabel(LocalContext.current, status),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun CompactDeadline(deadline: CourierActiveJobsLogic.ListDeadline) {
    // An overdue deadline switches the icon and text to the error colour and makes the main text
    // semibold.
    val color = if (deadline.isOverdue) CourierColors.errorText else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(Icons.Filled.Schedule, null, Modifier.size(13.dp), tint = color)
        Spacer(Modifier.width(3.dp))
        // The label and time label are joined with one space, for example "L" and "T" give "L T".
        Text(
            "${deadline.label} ${deadline.timeLabel}",
            color = color,
            fontWeight = if (deadline.isOverdue) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
        // The optional detail is added as a separate, smaller text with a middle-dot prefix.
        if (deadline.detail != null) {
            Spacer(Modifier.width(4.dp))
            Text("· ${deadline.detail}", color = color, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun Compact18PlusLine() = Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    // The badge and the fixed warning sit on one line. The warning is cut with an ellipsis so the
    // card height stays stable.
    EnergyDrinks18PlusBadge()
    Spacer(Modifier.width(6.dp))
    Text(
        "Проверьте документ получателя перед вручением",
        color = CourierColors.errorText,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall,
    )
}

private fun currentTimeMillis(): Long = System.currentTimeMillis()

@Composable
private fun ActiveJobsEmptyState(modifier: Modifier = Modifier) = Box(
    modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(32.dp),
    contentAlignment = Alignment.Center,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Inbox, null, Modifier.size(56.dp), tint = MaterialTheme.colorScheme.outline)
        Spacer(Modifier.height(16.dp))
        Text(
            stringResource(R.string.courier_active_jobs_empty_filtered),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun ActiveJobsErrorState(message: String, onRetry: () -> Unit) = Box(
    Modifier.fillMaxSize().padding(24.dp),
    contentAlignment = Alignment.Center,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            message,
            Modifier.padding(bottom = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // Retry calls the same vm.refresh as the pull gesture, but no pull indicator is involved
        // here.
        Button(onRetry, shape = MaterialTheme.shapes.large, colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info)) { Text("Повторить") }
    }
}
