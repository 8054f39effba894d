/*
 * Shows the courier's requests under a hero header. The body switches between a skeleton, an error
 * panel with retry, an empty placeholder and a lazy list of cards, depending on the view model's
 * UI state. Pull-to-refresh works in both directions: a pull calls vm.refresh() only while content
 * is shown, and the content's isRefreshing flag turning false closes the indicator. Each card
 * shows the code, status chip, creation time, addresses, charged crystals and, when active, a
 * pickup-waiting timer that ticks every second. Status strings are trimmed and lowercased once,
 * then mapped separately to a label and a colour pair.
 */
package com.selnenix.vl.courier.my_requests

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierPickupWaitingDto
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierCardSkeleton
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierCrystalChip
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.components.CourierStatusChip

import java.time.Instant
import java.time.OffsetDateTime

import kotlinx.coroutines.delay
import kotlin.math.ceil

/** Hero + список заявок курьера. Pull-to-refresh через Material 3 PullToRefreshContainer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierMyRequestsScreen(
    vm: CourierMyRequestsViewModel,
    onBack: () -> Unit,
    onRequestClick: (Int) -> Unit
) {
    // Header, body and pull handling all read this one collected snapshot, so they always agree on
    // the current state.
    val state by vm.uiState.collectAsState()

    val pullState = rememberPullToRefreshState()
    // Only Content carries a refresh flag, so Loading and Error count as not refreshing, and the
    // sync effect below ends any pull indicator in those states.
    val isRefreshing = (state as? CourierMyRequestsUiState.Content)?.isRefreshing == true

    // Pull-жест: в Content обновляем через vm, в остальных состояниях сразу гасим индикатор.
    if (pullState.isRefreshing) {
        // Keyed on Unit, this effect starts once each time the pull branch enters composition. It
        // is cancelled when pullState.isRefreshing turns false and the branch leaves; state
        // changes in between do not restart it.
        LaunchedEffect(Unit) {
            if (state is CourierMyRequestsUiState.Content) {
                vm.refresh()
            } else {
                // Loading and Error never report isRefreshing, so without this call the spinner
                // would stay visible in those states.
                pullState.endRefresh()
            }
        }
    }
    // Сигнал из vm — синхронизируем с pull-индикатором.
    LaunchedEffect(isRefreshing) {
        // Runs whenever the flag changes. Only a false value ends the indicator; a true value
        // leaves it spinning until the view model reports false.
        if (!isRefreshing) pullState.endRefresh()
    }

    CourierCabinetTheme {
        // The nestedScroll connection lets the pull state see downward overscroll from the list
        // inside. The container is the Box's last child, so it is drawn over the column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground)
                .nestedScroll(pullState.nestedScrollConnection)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // total is null outside Content, so the subtitle is hidden while loading or on
                // error. An empty list still shows "Всего заявок: 0".
                val total = (state as? CourierMyRequestsUiState.Content)?.items?.size
                CourierHeroHeader(
                    title = "Мои заявки",
                    subtitle = total?.let { "Всего заявок: $it" },
                    onBack = onBack
                )
                // Error retry goes through the same vm.refresh() as the pull gesture. Only Content
                // gets weight(1f), so the list takes exactly the height left under the header.
                when (val s = state) {
                    is CourierMyRequestsUiState.Loading -> MyRequestsLoadingState()
                    is CourierMyRequestsUiState.Error -> MyRequestsErrorState(
                        message = s.message,
                        onRetry = { vm.refresh() }
                    )
                    is CourierMyRequestsUiState.Content -> MyRequestsContentArea(
                        items = s.items,
                        onRequestClick = onRequestClick,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
            }
            PullToRefreshContainer(
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

@Composable
private fun MyRequestsLoadingState() {
    // Skeleton: 4 карточки.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Always four placeholders, whatever number of requests later loads.
        repeat(4) { CourierCardSkeleton() }
    }
}

@Composable
private fun MyRequestsContentArea(
    items: List<CourierRequestSummaryDto>,
    onRequestClick: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The empty state receives the same weighted modifier, so it is centred in the space under the
    // header, not on the whole screen.
    if (items.isEmpty()) {
        MyRequestsEmptyState(modifier = modifier)
    } else {
        // navigationBarsPadding(): последняя карточка не прячется под системной навигационной панелью.
        LazyColumn(
            modifier = modifier.navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Cards are keyed by id so each keeps its remembered state, including the waiting
            // timer, when a refresh reorders the list. LazyColumn requires these ids to be unique
            // within the list.
            items(items, key = { it.id }) { dto ->
                RequestCard(
                    dto = dto,
                    onClick = { onRequestClick(dto.id) }
                )
            }
        }
    }
}

@Composable
internal fun RequestCard(
    dto: CourierRequestSummaryDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    CourierSectionCard(
        modifier = modifier.clickable(onClick = onClick)
    ) {
        // Шапка: public_code + статус-чип справа.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank or whitespace-only public code falls back to the generic title.
            Text(
                text = dto.publicCode.takeIf { it.isNotBlank() } ?: "Заявка на доставку",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = CourierColors.textPrimary
            )
            RequestStatusChip(status = dto.status)
        }
        // The creation time below is formatted with the pickup point's service-city timezone. When
        // the request has no pickup point, null is passed instead.
        Spacer(Modifier.height(10.dp))
        // Дата создания.
        Text(
            text = CourierFormatters.dateTime(dto.createdAt, dto.pickupPoint?.serviceCityTimezone),
            style = MaterialTheme.typography.bodyMedium,
            color = CourierColors.textHint
        )
        // Адреса (pickup → delivery). Pickup — название точки; delivery — полный адрес.
        dto.pickupPoint?.title?.takeIf { it.isNotBlank() }?.let { title ->
            Spacer(Modifier.height(8.dp))
            // This store row exists only for a non-blank pickup title. Its 8 dp spacer sits inside
            // the let, so a missing title leaves no extra gap.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.Store,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = CourierColors.textHint
                )
                Spacer(Modifier.size(6.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = CourierColors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // The address takes weight(1f), so a long address is ellipsized instead of pushing the
        // crystal chip off the row. The chip appears only for chargedTokens above zero; null or 0
        // hides it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = CourierColors.textHint
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = dto.deliveryAddress,
                style = MaterialTheme.typography.bodyMedium,
                color = CourierColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Кристаллы (если начислено).
            dto.chargedTokens?.takeIf { it > 0 }?.let { tokens ->
                Spacer(Modifier.size(8.dp))
                CourierCrystalChip(value = tokens.toString(), drawableRes = R.drawable.ic_crystal_badge)
            }
        }
        // Draws nothing unless the request has an active waiting record whose free-until time
        // parses.
        CourierPickupWaitingInline(dto.pickupWaiting)
    }
}

@Composable
private fun CourierPickupWaitingInline(pw: CourierPickupWaitingDto?) {
    if (pw == null || !pw.active) return
    // The parse is remembered per freeUntil value, so it runs once instead of on every one-second
    // tick. A null result returns early and hides the row.
    val freeUntilMs = remember(pw.freeUntil) { pickupWaitFreeUntilMillis(pw.freeUntil) } ?: return
    // The clock and its ticker are both keyed on freeUntil. A new deadline resets nowMs and
    // restarts the loop, and the loop is cancelled when this composable leaves composition.
    var nowMs by remember(pw.freeUntil) { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(pw.freeUntil) {
        while (true) {
            nowMs = System.currentTimeMillis()
            delay(1000)
        }
    }
    // A positive delta means free time remains; zero or negative means the free period is over.
    val deltaMs = freeUntilMs - nowMs
    val (label, tint) = when {
        deltaMs > 0 -> {
            // Example: deltaMs 125_400 gives sec 125, m 2, s 5, shown as "02:05". Division
            // truncates, so the final partial second (say deltaMs 500) already shows "00:00".
            val sec = (deltaMs / 1000).coerceAtLeast(0L)
            val m = sec / 60
            val s = sec % 60
            val text = "Бесплатное ожидание: %02d:%02d".format(m, s)
            text to CourierColors.textPrimary
        }
        // After free time ends, the paid label appears only when paid waiting is enabled with a
        // positive per-minute rate. Otherwise the neutral "Ожидание на точке" is shown.
        pw.paidEnabled && pw.paidTokensPerMinute > 0 -> {
            // Overtime minutes round up and are at least 1. For example, deltaMs −61_000 gives
            // 1.02, which rounds up to "2 мин"; deltaMs exactly 0 gives 0, which is raised to 1.
            val minutes = ceil((-deltaMs) / 60_000.0).toLong().coerceAtLeast(1L)
            "Платное ожидание: $minutes мин" to CourierColors.warning
        }
        else -> "Ожидание на точке" to CourierColors.textSecondary
    }
    Spacer(Modifier.height(8.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.AccessTime,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = tint
        )
        Spacer(Modifier.size(6.dp))
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = tint)
    }
}

/**
 * Returns epoch milliseconds for the trimmed string. Null or blank input returns null.
 * Instant.parse is tried first and OffsetDateTime.parse second; null comes back if both throw.
 */
private fun pickupWaitFreeUntilMillis(raw: String?): Long? {
    val s = raw?.trim().orEmpty()
    if (s.isBlank()) return null
    return runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
}

@Composable
private fun RequestStatusChip(status: String?) {
    // A null or blank status becomes "", which falls into the else branches of both the label and
    // the colour mapping.
    val s = status?.trim()?.lowercase().orEmpty()
    val (fg, bg) = requestStatusColors(s)
    CourierStatusChip(requestStatusLabel(s), fg, bg)
}

/**
 * Any status not listed here, including an empty one, shows the neutral "Обновляется".
 */
private fun requestStatusLabel(normalized: String): String = when (normalized) {
    "new" -> "Создана"
    "broadcasted" -> "Ищем курьера"
    "waiting_seller_confirmation" -> "Ожидает витрину"
    "waiting_scheduled_dispatch" -> "Скоро поиск"
    "accepted" -> "Принята"
    "arrived_pickup" -> "Курьер ожидает"
    "picked_up" -> "Курьер забрал"
    "on_the_way" -> "Доставляет"
    "transfer_pending" -> "Ожидаем курьера"
    "delivered" -> "Доставлена"
    "canceled" -> "Отменена"
    "to_pickup" -> "В пути за заказом"
    else -> "Обновляется"
}

/**
 * Accepted and delivered use success colours, canceled uses error colours, the listed in-progress
 * statuses use info colours, and anything else is neutral. A new status needs an entry here and in
 * requestStatusLabel to get both a label and a colour.
 */
@Composable
private fun requestStatusColors(normalized: String): Pair<Color, Color> = when (normalized) {
    "accepted", "delivered" -> CourierColors.successText to CourierColors.successContainer
    "canceled" -> CourierColors.errorText to CourierColors.errorContainer
    "arrived_pickup", "picked_up", "to_pickup", "broadcasted",
    "on_the_way", "transfer_pending", "new",
    "waiting_seller_confirmation", "waiting_scheduled_dispatch" ->
        CourierColors.infoText to CourierColors.infoContainer
    else -> CourierColors.neutralText to CourierColors.neutralContainer
}

@Composable
private fun MyRequestsEmptyState(modifier: Modifier = Modifier) {
    // Fills the width but takes its height from the caller's modifier, so the icon and texts are
    // centred within the weighted area.
    Box(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                painter = painterResource(R.drawable.ic_courier_clipboard),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = CourierColors.textHint
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Заявок пока нет",
                style = MaterialTheme.typography.titleSmall,
                color = CourierColors.textSecondary
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Когда вы оформите заявку — она появится здесь",
                style = MaterialTheme.typography.bodyMedium,
                color = CourierColors.textHint
            )
        }
    }
}

@Composable
private fun MyRequestsErrorState(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fills the area under the header with 24 dp padding and shows the Error state's message
    // unchanged above the retry button.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge,
                color = CourierColors.textSecondary,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            CourierPrimaryButton(text = "Повторить", onClick = onRetry)
        }
    }
}
