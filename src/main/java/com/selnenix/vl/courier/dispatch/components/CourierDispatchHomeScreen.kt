/*
 * Main dispatch screen. It collects the view model's state and renders a top bar with a refresh
 * action, a three-tab row (volunteer responses, planned requests without a courier, photo checks
 * awaiting review) with count badges from the summary, and a content area for the selected tab. In
 * the content area a full spinner wins while loading, an error with a retry button appears only
 * when no summary has been loaded yet, and otherwise the tab's list is shown. Tab changes and
 * refreshes go back to the view model. Opening a request or a photo check only passes its id to
 * the caller's navigation callbacks. Cards reuse dispatchDateTime, dispatchTransportLabel and
 * DispatchChip from the shared helpers.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierUi
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.dispatch.CourierDispatchHomeViewModel
import com.selnenix.vl.courier.dispatch.CourierDispatchTab
import com.selnenix.vl.ui.KupolTopBar

/**
 * White refresh icon lambda for use in a top bar action slot.
 */
internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = "Обновить", tint = Color.White)
}

/**
 * Row-scoped label lambda for a retry button.
 */
internal val repeatButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

/**
 * Главный экран диспетчерской. Tab row с тремя списками:
 * [Отклики] [Плановые] [Фото].
 */
@Composable
fun CourierDispatchHomeScreen(
    vm: CourierDispatchHomeViewModel,
    onBack: () -> Unit,
    onOpenRequest: (Int) -> Unit,
    onOpenPhotoCheck: (Int) -> Unit,
) {
    // collectAsState recomposes the screen on every new state emitted by the view model.
    val state by vm.state.collectAsState()

    CourierCabinetTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground),
        ) {
            // The refresh action calls vm.refresh through a method reference, the same call the
            // retry button uses.
            KupolTopBar(
                title = "Диспетчерская курьеров",
                onBack = onBack,
                actions = {
                    IconButton(onClick = vm::refresh) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = "Обновить",
                            tint = Color.White,
                        )
                    }
                },
            )

            // Tabs
            TabRow(
                selectedTabIndex = state.tab.ordinal,
                containerColor = CourierColors.cardBackground,
                contentColor = CourierColors.info,
            ) {
                // The selected index is state.tab.ordinal, so these three tabs must stay in the
                // declaration order of CourierDispatchTab. A null summary gives a null count,
                // which hides the badge.
                DispatchTab(
                    selected = state.tab == CourierDispatchTab.VOLUNTEERS,
                    label = "Отклики",
                    count = state.summary?.volunteers,
                    onClick = { vm.selectTab(CourierDispatchTab.VOLUNTEERS) },
                )
                DispatchTab(
                    selected = state.tab == CourierDispatchTab.PLANNED,
                    label = "Плановые",
                    count = state.summary?.planned,
                    onClick = { vm.selectTab(CourierDispatchTab.PLANNED) },
                )
                DispatchTab(
                    selected = state.tab == CourierDispatchTab.PHOTO_CHECKS,
                    label = "Фото",
                    count = state.summary?.photoChecks,
                    onClick = { vm.selectTab(CourierDispatchTab.PHOTO_CHECKS) },
                )
            }

            // Контент
            if (state.isRefreshing) {
                // The thin bar shows a refresh in progress above the content while the current
                // list stays visible underneath.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = CourierColors.info,
                )
            }

            // weight(1f) lets the content box take all height left below the top bar, tabs and
            // optional progress bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Branch order matters: isLoading is checked first, so the spinner is shown even
                // if an error is also set.
                when {
                    state.isLoading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = CourierColors.info,
                    )
                    // An error is shown only when no summary exists yet. After a successful load,
                    // a failed refresh falls through to the lists and keeps the previous data on
                    // screen without showing the message.
                    state.error != null && state.summary == null -> {
                        Column(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                state.error ?: "",
                                color = CourierColors.textSecondary,
                                fontSize = 14.sp,
                            )
                            Spacer(Modifier.height(12.dp))
                            // Retry triggers the same refresh as the top bar button.
                            Button(
                                onClick = vm::refresh,
                                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                            ) { Text("Повторить") }
                        }
                    }
                    else -> {
                        // Exhaustive over the tab enum, so adding a tab constant will not compile
                        // until it gets a branch here.
                        when (state.tab) {
                            // Volunteers and planned requests share RequestList; only the source
                            // list and the empty-state text differ.
                            CourierDispatchTab.VOLUNTEERS -> RequestList(
                                list = state.volunteers,
                                emptyText = "Откликов пока нет. Когда курьер нажмёт «Готов взять» на плановой заявке, она появится здесь.",
                                onOpenRequest = onOpenRequest,
                            )
                            CourierDispatchTab.PLANNED -> RequestList(
                                list = state.planned,
                                emptyText = "Плановых заявок без курьера нет",
                                onOpenRequest = onOpenRequest,
                            )
                            // The photo check list has its own fixed empty-state text inside
                            // PhotoCheckList.
                            CourierDispatchTab.PHOTO_CHECKS -> PhotoCheckList(
                                list = state.photoChecks,
                                onOpenPhotoCheck = onOpenPhotoCheck,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps a material Tab with a bold label when selected and an optional count badge.
 */
@Composable
private fun DispatchTab(
    selected: Boolean,
    label: String,
    count: Int?,
    onClick: () -> Unit,
) {
    Tab(
        selected = selected,
        onClick = onClick,
        text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = label,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
                // The badge appears only for a positive count, so null and zero both hide it.
                // Badge colours invert on the selected tab.
                if ((count ?: 0) > 0) {
                    Spacer(Modifier.width(6.dp))
                    DispatchChip(
                        text = "${count}",
                        containerColor = if (selected) CourierColors.info else CourierColors.neutralContainer,
                        contentColor = if (selected) Color.White else CourierColors.neutralText,
                    )
                }
            }
        },
        selectedContentColor = CourierColors.info,
        unselectedContentColor = CourierColors.textSecondary,
    )
}

/**
 * Shows request cards in a lazy list, or the given empty text when there are none.
 */
@Composable
private fun RequestList(
    list: List<com.selnenix.vl.CourierDispatchRequestItemDto>,
    emptyText: String,
    onOpenRequest: (Int) -> Unit,
) {
    // Early return, so an empty list shows the message instead of an empty scrolling area.
    if (list.isEmpty()) {
        DispatchEmpty(emptyText)
        return
    }
    // navigationBarsPadding keeps the last card clear of the system navigation bar.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by request id, so cards keep their identity when the list reorders. Ids
        // must be unique within the list, because duplicate keys make LazyColumn throw.
        items(list.size, key = { list[it].request.id }) { i ->
            val dto = list[i]
            RequestCard(
                dto = dto,
                onClick = { onOpenRequest(dto.request.id) },
            )
        }
    }
}

/**
 * One request card: id and public code, scheduled time, pickup point, delivery address and a row
 * of chips. Tapping anywhere on it calls onClick.
 */
@Composable
internal fun RequestCard(
    dto: com.selnenix.vl.CourierDispatchRequestItemDto,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val r = dto.request
    // The time zone comes from the pickup point's city. Without a pickup point it is null, and
    // dispatchDateTime then uses its fallback zone.
    val zoneId = r.pickupPoint?.serviceCityTimezone
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = CourierColors.cardBackground,
        ),
    ) {
        Column(Modifier.padding(14.dp)) {
            // Заголовок: #id · публичный код + дата
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Id 42 with code "AB12" reads "#42 · AB12"; a null or blank code leaves just
                // "#42". The title takes the free width and ellipsizes, so the date chip keeps its
                // full size.
                Text(
                    text = "#${r.id}${if (r.publicCode.isNullOrBlank()) "" else " · ${r.publicCode}"}",
                    color = CourierColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // The scheduled-time chip is omitted when scheduledFor is null or does not parse.
                dispatchDateTime(r.scheduledFor, zoneId)?.let { label ->
                    DispatchChip(label, containerColor = CourierColors.infoContainer, contentColor = CourierColors.infoText)
                }
            }
            // Точка приёма
            r.pickupPoint?.title?.takeIf { it.isNotBlank() }?.let { t ->
                Text(
                    text = t,
                    color = CourierColors.info,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            // Адрес доставки
            Text(
                text = "→ ${r.deliveryAddress}",
                color = CourierColors.textSecondary,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Чипы: транспорт, отклики, флаги
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The transport chip is always shown and falls back to the any-transport label
                // when no type is required.
                DispatchChip(
                    dispatchTransportLabel(context, r.requiredCourierType),
                    containerColor = CourierColors.neutralContainer,
                    contentColor = CourierColors.neutralText,
                )
                // The volunteer count chip is shown only when at least one courier responded.
                if (dto.volunteersCount > 0) {
                    DispatchChip(
                        "откликнулись: ${dto.volunteersCount}",
                        containerColor = CourierColors.successContainer,
                        contentColor = CourierColors.successText,
                    )
                }
                // Door delivery and the 18+ energy-drink flag each add a chip only when set, in
                // warning and error colours respectively.
                if (r.deliveryToDoor) {
                    DispatchChip("до двери", containerColor = CourierColors.warningContainer, contentColor = CourierColors.warningText)
                }
                if (r.containsEnergyDrinks18Plus) {
                    DispatchChip("18+", containerColor = CourierColors.errorContainer, contentColor = CourierColors.errorText)
                }
            }
        }
    }
}

/**
 * Lazy list of photo checks awaiting review. Each card shows courier, transport, submission time
 * and photo count.
 */
@Composable
private fun PhotoCheckList(
    list: List<com.selnenix.vl.CourierPhotoCheckReviewDto>,
    onOpenPhotoCheck: (Int) -> Unit,
) {
    // A fixed empty-state text replaces the list when there are no checks.
    if (list.isEmpty()) {
        DispatchEmpty("Фотоконтроля на проверке нет")
        return
    }
    // Read once here and captured by every row for resolving transport labels.
    val context = LocalContext.current
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Keyed by check id; as with requests, ids must be unique within the list.
        items(list.size, key = { list[it].id }) { i ->
            val item = list[i]
            // The whole card is clickable and opens the check by id. The "Открыть" chip at the end
            // has no click handler of its own.
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenPhotoCheck(item.id) },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.elevatedCardColors(
                    containerColor = CourierColors.cardBackground,
                ),
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = item.courierName,
                            color = CourierColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Transport label and submission time are each dropped when null, so the
                        // line can be a single part or empty.
                        Text(
                            text = listOfNotNull(item.transportType?.let { CourierUi.typeLabel(context, it) }, dispatchDateTime(item.submittedAt, item.serviceCityTimezone)).joinToString(" · "),
                            color = CourierColors.textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shows only the number of attached files, not their contents.
                        Text(
                            text = "фото: ${item.files.size}",
                            color = CourierColors.textSecondary,
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    DispatchChip(
                        "Открыть",
                        containerColor = CourierColors.infoContainer,
                        contentColor = CourierColors.infoText,
                    )
                }
            }
        }
    }
}
