/*
 * Renders the courier's job history screen from a view model's state, switching between a spinner,
 * an error with a retry button, and content made of stat counters, a card list of orders and a
 * payout total. Pull-to-refresh runs in a loop: the pull state's refreshing flag triggers
 * vm.refresh, and the indicator is stopped once the collected state shows finished content or an
 * error. Period choice flows back to the view model through PeriodSegmentedControl, and each order
 * card passes its id to onOpenJob. Order cards get their label and colors from requestStatusStyle,
 * which maps a status string to one of five color pairs.
 */
package com.selnenix.vl.courier.components

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierRequestSummaryDto
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.courier.CourierJobHistoryViewModel
import com.selnenix.vl.courier.HistoryUiState
import com.selnenix.vl.ui.KupolTopBar

/**
 * Holds no data of its own beyond the pull gesture state; loading, period filtering, counts and
 * totals all come from vm, so this composable only maps HistoryUiState variants to layouts.
 */
@Composable
fun CourierJobHistoryScreen(
    vm: CourierJobHistoryViewModel,
    onBack: () -> Unit,
    onOpenJob: (Int) -> Unit,
) {
    val context = LocalContext.current
    // Both flows are collected as Compose state, so every emission from the view model recomposes
    // the screen and restarts any effect keyed on it.
    val uiState by vm.uiState.collectAsState()
    val selectedPeriod by vm.selectedPeriod.collectAsState()

    val pullState = rememberPullToRefreshState()
    // The effect restarts whenever isRefreshing flips, but only the switch to true calls
    // vm.refresh, so one pull produces one refresh and the flip back to false does nothing.
    LaunchedEffect(pullState.isRefreshing) { if (pullState.isRefreshing) vm.refresh() }
    // Keyed on the whole state so each new emission re-checks it. Nothing else ends the pull
    // indicator, so this must run or it would spin forever. Example: pull, then Content with
    // isRefreshing true, so the indicator stays; then Content with isRefreshing false, so
    // endRefresh runs. Loading never ends it.
    LaunchedEffect(uiState) {
        val s = uiState
        if ((s is HistoryUiState.Content && !s.isRefreshing) || s is HistoryUiState.Error) pullState.endRefresh()
    }

    CourierCabinetTheme {
        // The nested scroll connection on the outer box lets drags from the list, or from the
        // scrollable empty state, feed the pull gesture.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground)
                .nestedScroll(pullState.nestedScrollConnection),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Top bar
                HistoryTopBar(onBack = onBack)

                // Period segmented control
                PeriodSegmentedControl(
                    selected = selectedPeriod,
                    onSelect = vm::selectPeriod,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                )

                // Cross-fades in over 200 ms and out over 150 ms when the target state changes.
                // Inside the lambda only the state parameter is used, so the outgoing layout keeps
                // drawing its own old state during the fade. weight gives it all the height left
                // under the period control.
                AnimatedContent(
                    targetState = uiState,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        fadeIn(tween(200)) togetherWith fadeOut(tween(150))
                    },
                    label = "history_state",
                ) { state ->
                    when (state) {
                        is HistoryUiState.Loading -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(color = CourierColors.info)
                            }
                        }

                        is HistoryUiState.Error -> {
                            Column(
                                modifier = Modifier.fillMaxSize().padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = state.message,
                                    color = CourierColors.error,
                                    fontSize = 15.sp,
                                    textAlign = TextAlign.Center,
                                )
                                Spacer(Modifier.height(16.dp))
                                // Retry calls the same vm.refresh as a pull, but leaves the pull
                                // indicator alone; it was already ended when the Error state
                                // arrived.
                                Button(
                                    onClick = vm::refresh,
                                    colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                                ) { Text("Повторить") }
                            }
                        }

                        is HistoryUiState.Content -> {
                            Column(modifier = Modifier.fillMaxSize()) {
                                // Stats row
                                HistoryStatsRow(
                                    total = state.totalCount,
                                    delivered = state.deliveredCount,
                                    canceled = state.canceledCount,
                                    modifier = Modifier.padding(horizontal = 14.dp),
                                )
                                Spacer(Modifier.height(10.dp))

                                // An empty filtered list shows a placeholder instead of the
                                // LazyColumn, while the stats row and payout card above and below
                                // still render.
                                if (state.filtered.isEmpty()) {
                                    // The placeholder is wrapped in a vertical scroll even though
                                    // it fits, so a pull on an empty list still has a scrollable
                                    // child to feed the nested scroll connection.
                                    Box(
                                        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Column(
                                            modifier = Modifier.padding(24.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            Icon(
                                                imageVector = Icons.Filled.History,
                                                contentDescription = null,
                                                modifier = Modifier.size(52.dp),
                                                tint = CourierColors.textHint,
                                            )
                                            Spacer(Modifier.height(12.dp))
                                            Text(
                                                text = "История пока пуста",
                                                color = CourierColors.textHint,
                                                fontSize = 15.sp,
                                            )
                                        }
                                    }
                                } else {
                                    LazyColumn(
                                        modifier = Modifier.weight(1f),
                                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                                        verticalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        // Items are keyed by order id so rows keep their identity
                                        // across refreshes and period changes; LazyColumn throws
                                        // if two items share the same key.
                                        itemsIndexed(state.filtered, key = { _, item -> item.id }) { _, dto ->
                                            HistoryOrderCard(
                                                dto = dto,
                                                onClick = { onOpenJob(dto.id) },
                                            )
                                        }
                                    }
                                }

                                // Payout card
                                HistoryPayoutCard(
                                    amount = state.totalPayout,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp).navigationBarsPadding(),
                                )
                            }
                        }
                    }
                }
            }

            // Placed after the column inside the same Box, so it draws on top of the content,
            // pinned to the top center.
            PullToRefreshContainer(
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = CourierColors.cardBackground,
                contentColor = CourierColors.info,
            )
        }
    }
}

@Composable
private fun HistoryTopBar(onBack: () -> Unit) {
    KupolTopBar(title = "История заявок", onBack = onBack)
}

/**
 * Shows three fixed periods whose keys, today, week and month, are what gets passed to onSelect
 * and compared with selected. A sliding pill marks the current one.
 */
@Composable
fun PeriodSegmentedControl(
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val options = listOf(
        "today" to "Сегодня",
        "week" to "Неделя",
        "month" to "Месяц",
    )
    // An unknown key gives -1, which coerceAtLeast turns into 0. Example: selected "year" puts the
    // pill under "Сегодня" while no label is bold, because isSelected compares keys directly.
    val selectedIndex = options.indexOfFirst { it.first == selected }
    // The animated value is a segment index held as a float, so moving from week (1) to month (2)
    // passes through 1.5 over 220 ms, leaving the pill halfway between the two segments.
    val pillOffsetFraction by animateFloatAsState(
        targetValue = selectedIndex.coerceAtLeast(0).toFloat(),
        animationSpec = tween(220),
        label = "pill_offset",
    )

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(CourierColors.tonalSurface)
            .padding(3.dp),
    ) {
        // maxWidth is measured inside the 3 dp padding. Example: a 300 dp control leaves 294 dp,
        // so each segment is 98 dp and the pill for index 2 sits 196 dp from the left. The offset
        // lambda reads the animated value at placement, so animation frames move the pill without
        // recomposing.
        val segmentWidth = maxWidth / options.size
        // Pill indicator
        Box(
            modifier = Modifier
                .width(segmentWidth)
                .fillMaxHeight()
                .offset { IntOffset(x = (pillOffsetFraction * segmentWidth.toPx()).toInt(), y = 0) }
                .clip(RoundedCornerShape(11.dp))
                .background(CourierColors.info),
        )
        // The row is drawn after the pill, so the labels sit on top of it. Equal weights make each
        // cell as wide as segmentWidth, which keeps the pill aligned with its label.
        Row(modifier = Modifier.fillMaxWidth()) {
            options.forEach { (period, label) ->
                val isSelected = selected == period
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(11.dp))
                        .clickable { onSelect(period) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = if (isSelected) Color.White else CourierColors.info,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Lays out three equal-width counters, for total, delivered and canceled, each paired with its own
 * icon and accent color.
 */
@Composable
private fun HistoryStatsRow(
    total: Int,
    delivered: Int,
    canceled: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        HistoryStatCard(Icons.AutoMirrored.Filled.Assignment, CourierColors.info, total, Modifier.weight(1f))
        HistoryStatCard(Icons.Filled.CheckCircle, CourierColors.success, delivered, Modifier.weight(1f))
        HistoryStatCard(Icons.Filled.Cancel, CourierColors.error, canceled, Modifier.weight(1f))
    }
}

/**
 * A 3 dp strip in the accent color runs along the card's top. The number cross-fades (180 ms in,
 * 120 ms out) whenever count changes, for example after a period switch.
 */
@Composable
private fun HistoryStatCard(icon: ImageVector, color: Color, count: Int, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(CourierColors.cardBackground)
            .border(1.dp, CourierColors.cardBorder, RoundedCornerShape(14.dp)),
    ) {
        // Drawn inside the column after the clip, so the strip's corners follow the card's rounded
        // shape.
        Box(Modifier.fillMaxWidth().height(3.dp).background(color))
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
            AnimatedContent(
                targetState = count,
                label = "stat_value",
                transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
            ) { value ->
                Text(
                    text = "$value",
                    color = CourierColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/**
 * One history row. It is internal, so other screens in the module can reuse it. Income shows only
 * for delivered orders, and the card's accent color follows the same status mapping as the badge.
 */
@Composable
internal fun HistoryOrderCard(
    dto: CourierRequestSummaryDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val status = requestStatusStyle(context, dto.status)
    // Uses the same trim and lowercase step as requestStatusStyle, so " Delivered " counts as
    // delivered here and also gets the delivered style.
    val isDelivered = dto.status.trim().lowercase() == "delivered"
    // Examples: delivered with reward 120 gives 120; delivered with reward -5 gives 0; accepted
    // with reward 120 gives 0; a null reward gives 0. Row 4 hides the income part when the result
    // is 0.
    val income = dto.courierRewardTokens?.takeIf { isDelivered }?.coerceAtLeast(0) ?: 0

    // Min intrinsic height fixes the row at its text column's height, which lets the 4 dp accent
    // bar's fillMaxHeight match the card instead of having no bounded height to fill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(14.dp))
            .background(CourierColors.cardBackground)
            .border(1.dp, CourierColors.cardBorder, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
    ) {
        // Left accent bar
        Box(Modifier.width(4.dp).fillMaxHeight().background(status.textColor))
        Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 10.dp)) {
            // Row 1: code + badge + chevron
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank public code, including one of only spaces, shows the fallback
                // "Доставка".
                Text(
                    text = dto.publicCode.ifBlank { "Доставка" },
                    modifier = Modifier.weight(1f),
                    color = CourierColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = status.containerColor,
                ) {
                    Text(
                        text = status.label,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = status.textColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = CourierColors.textHint,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Row 2: pickup point
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.LocationOn, contentDescription = null, modifier = Modifier.size(14.dp), tint = CourierColors.info)
                Spacer(Modifier.width(4.dp))
                // The fallback text is used when pickupPoint is null or its title is null.
                Text(
                    text = dto.pickupPoint?.title ?: "Пункт неизвестен",
                    color = CourierColors.info,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(3.dp))
            // Row 3: delivery address
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Home, contentDescription = null, modifier = Modifier.size(14.dp), tint = CourierColors.textSecondary)
                Spacer(Modifier.width(4.dp))
                // Weighted so a long address is cut with an ellipsis at the card edge instead of
                // pushing past it.
                Text(
                    text = dto.deliveryAddress,
                    modifier = Modifier.weight(1f),
                    color = CourierColors.textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            // Row 4: income + time
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When income is 0 the whole income group and its 8 dp gap are left out, and the
                // weighted timestamp takes the full row, aligned to the end.
                if (income > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Доход: $income",
                            color = CourierColors.error,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.width(3.dp))
                        Icon(Icons.Filled.Diamond, contentDescription = null, modifier = Modifier.size(11.dp), tint = CourierColors.error)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // The pickup point's city timezone may be null; it is passed through unchanged to
                // CourierFormatters.dateTime along with createdAt.
                Text(
                    text = CourierFormatters.dateTime(dto.createdAt, dto.pickupPoint?.serviceCityTimezone),
                    modifier = Modifier.weight(1f),
                    color = CourierColors.textHint,
                    fontSize = 11.sp,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/**
 * Shows the amount exactly as the view model computed it, with Int.toString and no grouping or
 * currency format, followed by the same diamond icon used for per-order income.
 */
@Composable
private fun HistoryPayoutCard(amount: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(CourierColors.infoContainer)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Savings, contentDescription = null, modifier = Modifier.size(20.dp), tint = CourierColors.info)
        Spacer(Modifier.width(10.dp))
        Text(
            text = amount.toString(),
            color = CourierColors.info,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Filled.Diamond, contentDescription = null, modifier = Modifier.size(14.dp), tint = CourierColors.info)
    }
}

// ── Status style ───────────────────────────────────────────────────────────────

internal fun requestStatusStyle(context: Context, status: String): HistoryStatusStyle {
    // The label always comes from CourierStatusUi, whatever the status. Only the colors depend on
    // the trimmed, lowercased status. Example: " Delivered " becomes "delivered" and gets the
    // first pair. needs_fix has its own pair, and any status outside the listed groups, including
    // an empty one, gets the last pair.
    val label = CourierStatusUi.requestLabel(context, status)
    return when (status.trim().lowercase()) {
        "accepted", "delivered", "approved" ->
            HistoryStatusStyle(label, Color(0xFF166534), Color(0xFFD1FAE5))
        "to_pickup", "picked_up", "broadcasted", "viewed", "on_the_way", "sent", "arrived_pickup", "pending_review" ->
            HistoryStatusStyle(label, Color(0xFF1D4ED8), Color(0xFFDBEAFE))
        "suspended", "expired", "rejected", "canceled", "blocked", "taken_by_other", "declined" ->
            HistoryStatusStyle(label, Color(0xFFB42318), Color(0xFFFEE2E2))
        "needs_fix" ->
            HistoryStatusStyle(label, Color(0xFF92400E), Color(0xFFFEF3C7))
        else ->
            HistoryStatusStyle(label, Color(0xFF334155), Color(0xFFF1F5F9))
    }
}
