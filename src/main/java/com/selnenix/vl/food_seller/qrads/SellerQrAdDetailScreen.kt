/*
 * Shows the seller's report for one QR ad campaign. The screen reads the view model's state flow
 * and switches between a spinner, an error with retry, and the loaded report. The report is laid
 * out as a lazy list of cards: campaign timing and totals, period chips that pass a choice back to
 * the view model, a line chart of scans, device counts, a text summary, and one card per QR link.
 * Pull-to-refresh is wired so that the indicator and the view model's isRefreshing flag stay in
 * step. Timing text is computed against the server clock when the report carries one, and dates
 * are shown in the report's timezone.
 */
package com.selnenix.vl.food_seller.qrads

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import com.selnenix.vl.FoodSellerQrCampaignDto
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selnenix.vl.FoodSellerQrDeviceDto
import com.selnenix.vl.FoodSellerQrPointDto
import com.selnenix.vl.FoodSellerQrReportDto
import com.selnenix.vl.FoodSellerQrSeriesPointDto
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import com.selnenix.vl.food_seller.storefront.components.SectionCard
import com.selnenix.vl.food_seller.storefront.components.SectionLabel
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar
import java.time.Instant

@Composable
internal fun SellerQrAdDetailScreen(vm: SellerQrAdDetailViewModel, onBack: () -> Unit) {
    val state by vm.uiState.collectAsState()
    val pullState = rememberPullToRefreshState()
    // True only while a report is shown and the view model marks a reload in flight; Loading and
    // Error both count as not refreshing.
    val refreshing = (state as? SellerQrAdDetailUiState.Content)?.isRefreshing == true

    // A pull only triggers a reload once the report is loaded; otherwise the indicator is dismissed.
    if (pullState.isRefreshing) {
        // The effect enters composition when a pull starts and leaves when the indicator ends, so
        // the Unit key makes it run once per pull rather than on every recomposition.
        LaunchedEffect(Unit) {
            if (state is SellerQrAdDetailUiState.Content) vm.refresh() else pullState.endRefresh()
        }
    }
    // Keyed on the flag, so when a reload finishes (true to false) the indicator is closed; it
    // also runs on first composition with false, which ends any indicator left open.
    LaunchedEffect(refreshing) {
        if (!refreshing) pullState.endRefresh()
    }

    StorefrontTheme {
        // The nested scroll connection lets overscroll from the lazy list drive the pull state, so
        // pulling works from the list's top edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(StorefrontColors.screenBackground)
                .nestedScroll(pullState.nestedScrollConnection),
        ) {
            Column(Modifier.fillMaxSize()) {
                val loadedReport = (state as? SellerQrAdDetailUiState.Content)?.report
                // Prefers the loaded campaign title; before a report arrives it uses the view
                // model's title, and a placeholder only if that is blank.
                val title = loadedReport?.campaign?.title ?: vm.campaignTitle.ifBlank { "QR-кампания" }
                KupolTopBar(title = "QR-Реклама", subtitle = title, onBack = onBack)
                // Binding the state to a local lets each branch use the smart-cast fields of its
                // subtype.
                when (val current = state) {
                    is SellerQrAdDetailUiState.Loading -> LoadingState()
                    is SellerQrAdDetailUiState.Error -> ErrorState(current.message, vm::refresh)
                    is SellerQrAdDetailUiState.Content -> DetailContent(
                        dto = current.report,
                        period = current.period,
                        instant = rememberCampaignNow(current.report.serverNow),
                        onPeriodSelected = vm::selectPeriod,
                    )
                }
            }
            // Placed after the Column inside the Box, so the indicator draws over the top of the
            // content.
            PullToRefreshContainer(
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun DetailContent(
    dto: FoodSellerQrReportDto,
    period: SellerQrPeriod,
    instant: Instant,
    onPeriodSelected: (SellerQrPeriod) -> Unit,
) {
    // Every section is its own lazy item, so scrolling composes only the cards on screen.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard {
                // Recomputed on each composition from the remembered instant, so the day counts
                // stay fixed until the server time or the report changes.
                val timing = campaignTimingUi(dto.campaign, instant, dto.timezone)
                Text(
                    dto.campaign.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    timing.status,
                    Modifier.padding(top = 4.dp),
                    color = StorefrontColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                timing.timer?.let {
                    Text(
                        it,
                        Modifier.padding(top = 2.dp),
                        color = StorefrontColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                SectionLabel(timing.period, Modifier.padding(top = 12.dp))
                Spacer(Modifier.height(14.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Three equal-weight pills share the row width: today's scans, the last seven
                    // days, and the total for the selected period.
                    MetricPill("Сегодня", dto.today.toString(), Modifier.weight(1f))
                    MetricPill("7 дней", dto.last7d.toString(), Modifier.weight(1f))
                    MetricPill("Период", dto.total.toString(), Modifier.weight(1f))
                }
            }
        }
        item {
            SectionCard {
                SectionLabel("Период")
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per enum entry, in declaration order; only the entry equal to the
                    // current period is marked, and a click just hands the entry up.
                    SellerQrPeriod.entries.forEach { item ->
                        FilterChip(
                            selected = item == period,
                            onClick = { onPeriodSelected(item) },
                            label = { Text(item.title) },
                        )
                    }
                }
            }
        }
        item {
            SectionCard {
                SectionLabel("График сканов")
                Spacer(Modifier.height(12.dp))
                QrLineChart(dto.series)
            }
        }
        item {
            SectionCard {
                SectionLabel("Устройства")
                Spacer(Modifier.height(10.dp))
                if (dto.devices.isEmpty()) {
                    Text("Данных пока нет", color = StorefrontColors.textSecondary)
                } else {
                    dto.devices.forEach { DeviceRow(it) }
                }
            }
        }
        item {
            SectionCard {
                SectionLabel("Анализ")
                Spacer(Modifier.height(10.dp))
                AnalysisText(dto)
            }
        }
        item {
            Text(
                "Ссылки",
                Modifier.padding(top = 4.dp),
                color = StorefrontColors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // With no links a single placeholder card is shown. Otherwise each link is an item keyed
        // by its id, so the ids must be unique within the list, because the lazy list rejects
        // duplicate keys.
        if (dto.links.isEmpty()) {
            item {
                SectionCard {
                    Text("У кампании пока нет QR-ссылок", color = StorefrontColors.textSecondary)
                }
            }
        } else {
            items(dto.links, key = { it.id }) { QrPointCard(it) }
        }
    }
}

@Composable
private fun QrLineChart(list: List<FoodSellerQrSeriesPointDto>) {
    val info = StorefrontColors.info
    val borderColor = StorefrontColors.cardBorder
    val textSecondary = StorefrontColors.textSecondary
    // Never below 1 so the y scale does not divide by zero.
    val maxValue = (list.maxOfOrNull { it.total } ?: 0).coerceAtLeast(1)
    Column {
        // The plot area is inset 8dp at the sides, 12dp at the top and 24dp at the bottom, leaving
        // room above the labels row below.
        Canvas(Modifier.fillMaxWidth().height(170.dp)) {
            val left = 8.dp.toPx()
            val right = size.width - 8.dp.toPx()
            val top = 12.dp.toPx()
            val bottom = size.height - 24.dp.toPx()
            // Four gridlines at 0, 1/3, 2/3 and the full plot height; with a 170dp canvas the plot
            // runs from 12dp to 146dp, giving lines near 12, 56.7, 101.3 and 146dp.
            repeat(4) { index ->
                val y = top + (bottom - top) * index / 3f
                drawLine(borderColor, Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
            }
            // An empty series draws only the grid, and the labels below fall back to empty
            // strings.
            if (list.isEmpty()) return@Canvas
            // A single point has no spacing to divide, so it is centred horizontally instead of
            // dividing by zero.
            val step = if (list.size == 1) 0f else (right - left) / (list.size - 1)
            val points = list.mapIndexed { index, item ->
                val x = if (list.size == 1) (left + right) / 2f else left + index * step
                // The y value scales against the largest total, so the peak reaches the top line
                // and zero sits on the bottom; with a max of 20, a total of 5 lands a quarter of
                // the way up.
                val y = bottom - (bottom - top) * (item.total.toFloat() / maxValue)
                Offset(x, y)
            }
            // The path joins the points in list order, so the series is expected to be sorted
            // along its buckets.
            val path = Path().apply {
                points.forEachIndexed { index, point ->
                    if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                }
            }
            drawPath(path, info, style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round))
            // The dots are drawn after the line, so they sit on top of it.
            points.forEach { drawCircle(info, radius = 4.dp.toPx(), center = it) }
        }
        // Only the first and last bucket labels are shown, pinned to the two ends of the chart.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(list.firstOrNull()?.label.orEmpty(), color = textSecondary, style = MaterialTheme.typography.labelSmall)
            Text(list.lastOrNull()?.label.orEmpty(), color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun DeviceRow(dto: FoodSellerQrDeviceDto) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(deviceLabel(dto.deviceType), color = StorefrontColors.textPrimary)
        Text(dto.total.toString(), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun AnalysisText(dto: FoodSellerQrReportDto) {
    // Any trend value other than "up" or "down", including an unknown one, is shown as stable.
    val trend = when (dto.analysis.trend) {
        "up" -> "динамика растёт"
        "down" -> "динамика снижается"
        else -> "динамика стабильная"
    }
    val text = buildString {
        append("За выбранный период: ")
        append(dto.total)
        append(" сканов, ")
        append(trend)
        append(".")
        // The best link and best bucket lines appear only when the server sends them, and the
        // no-scan count appears only when it is positive.
        dto.analysis.bestLinkTitle?.let { append("\nЛучшая точка: ").append(it).append(".") }
        dto.analysis.bestBucketLabel?.let { append("\nЛучший период: ").append(it).append(".") }
        if (dto.analysis.weakLinksCount > 0) {
            append("\nБез сканов: ").append(dto.analysis.weakLinksCount).append(" точек.")
        }
    }
    Text(text, color = StorefrontColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun QrPointCard(dto: FoodSellerQrPointDto) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.primary,
            ) { Icon(Icons.Filled.QrCode2, null, Modifier.padding(8.dp).size(24.dp)) }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    dto.title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // District and placement are joined with a dot; when both are null the string is
                // blank, and the localized campaign status is shown instead.
                Text(
                    listOfNotNull(dto.district, dto.placement).joinToString(" · ").ifBlank { statusLabel(dto.status) },
                    color = StorefrontColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The total visit count sits at the right; the pills below split it by device family.
            Text(dto.visitsCount.toString(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            MetricPill("Android", dto.visitsAndroid.toString(), Modifier.weight(1f))
            MetricPill("iPhone", dto.visitsIphone.toString(), Modifier.weight(1f))
            MetricPill("Другое", dto.visitsOther.toString(), Modifier.weight(1f))
        }
    }
}

/**
 * Matches case-insensitively, and any other type, including an empty one, is grouped under the
 * "other" label.
 */
private fun deviceLabel(type: String): String = when (type.lowercase()) {
    "android" -> "Android"
    "iphone" -> "iPhone"
    else -> "Другое"
}

@Composable
private fun MetricPill(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(10.dp)) {
            Text(label, color = StorefrontColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = MaterialTheme.colorScheme.error)
        Button(onClick = onRetry) { Text("Повторить") }
    }
}

/** The server's clock when the report has it, so the timers do not follow a wrong device clock. */
@Composable
private fun rememberCampaignNow(serverNow: String?): Instant =
    remember(serverNow) { serverNow?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() } ?: Instant.now() }

/**
 * Holds the text for the timing card: a status, an optional countdown line, and the date span.
 */
private class CampaignTimingUi(val status: String, val timer: String?, val period: String)

/** Status, time left and the run of the campaign, in the report's timezone. */
private fun campaignTimingUi(campaign: FoodSellerQrCampaignDto, now: Instant, timezone: String): CampaignTimingUi {
    /**
     * A missing or invalid zone id falls back to the device's zone rather than failing the screen.
     */
    val zone = runCatching { ZoneId.of(timezone) }.getOrDefault(ZoneId.systemDefault())
    val format = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    /**
     * A null or unparseable timestamp becomes null, and is then treated as having no start or end
     * bound.
     */
    fun parse(raw: String?) = raw?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
    val starts = parse(campaign.startsAt)
    val ends = parse(campaign.endsAt)
    /**
     * Whole days, truncated and never negative; 36 hours left shows as 1 day, and a past instant
     * shows as 0.
     */
    fun days(until: Instant) = java.time.Duration.between(now, until).toDays().coerceAtLeast(0)
    /**
     * The branches are checked in order: not yet started, then already ended, else running. With
     * no start and an end 2.5 days away, the campaign's own status is shown with a two-day
     * countdown, while a campaign with no end has no timer.
     */
    val (status, timer) = when {
        starts != null && now < starts -> "Запланирована" to "До старта: ${days(starts)} дн."
        ends != null && now >= ends -> "Завершена" to null
        else -> statusLabel(campaign.status) to ends?.let { "До окончания: ${days(it)} дн." }
    }
    /**
     * Shows "с" plus the start date and "по" plus the end date, either one alone when only that
     * bound parsed, and the no-deadline text when neither did.
     */
    val period = listOfNotNull(starts?.let { "с " + it.atZone(zone).format(format) }, ends?.let { "по " + it.atZone(zone).format(format) })
        .joinToString(" ").ifBlank { "Без срока" }
    return CampaignTimingUi(status, timer, period)
}

/**
 * Matches case-insensitively. An unknown status is shown raw, and a blank one is shown as active.
 */
private fun statusLabel(status: String): String = when (status.lowercase()) {
    "active" -> "Активна"
    "paused" -> "Приостановлена"
    "archived", "inactive" -> "Отключена"
    else -> status.ifBlank { "Активна" }
}
