/*
 * Renders the courier pickup-point list screen. It collects the view model's UI state and switches
 * between skeleton placeholders, an error message with retry, and the content area. The content
 * area shows an auto-hiding banner, a lazy list of point cards or an empty message, and a button
 * overlaid at the bottom. Each card builds its status pill, schedule line and warning note from
 * nullable DTO fields, with formatAvailabilityNote reshaping the note text. Pull-to-refresh, retry
 * and banner dismissal all call vm.refresh, and the pull indicator closes once Content reports it
 * is no longer refreshing.
 */
package com.selnenix.vl.courier.points

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.CourierPointListItemDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierCardSkeleton
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.ui.KupolCompactTopBar
import kotlinx.coroutines.delay

@Composable
fun CourierPointsScreen(
    vm: CourierPointsViewModel,
    onBack: () -> Unit,
    onPointClick: (Int) -> Unit,
    onMyRequestsClick: () -> Unit,
) {
    val state by vm.uiState.collectAsState()
    val pullState = rememberPullToRefreshState()
    // Only Content carries a refresh flag, so Loading and Error count as not refreshing here.
    val isRefreshing = (state as? CourierPointsUiState.Content)?.isRefreshing ?: false
    if (pullState.isRefreshing) {
        // This effect enters composition when a pull puts the indicator into its refreshing state,
        // and runs once for that pull. From Loading or Error it closes the indicator at once
        // instead of refreshing, so reloading from the error screen goes through the retry button
        // only.
        LaunchedEffect(Unit) {
            if (state is CourierPointsUiState.Content) vm.refresh()
            else pullState.endRefresh()
        }
    }
    // Keyed on the flag, so it reruns on every change of isRefreshing. When the view model moves
    // Content back to isRefreshing = false, the spinner started by a pull is closed.
    LaunchedEffect(isRefreshing) { if (!isRefreshing) pullState.endRefresh() }

    CourierCabinetTheme {
        Box(
            Modifier
                .fillMaxSize()
                .background(CourierColors.screenBackground)
                .nestedScroll(pullState.nestedScrollConnection),
        ) {
            Column(Modifier.fillMaxSize()) {
                KupolCompactTopBar(
                    title = "Вызвать курьера",
                    subtitle = "Выберите точку, откуда забрать заказ",
                    onBack = onBack,
                )
                when (val s = state) {
                    is CourierPointsUiState.Loading ->
                        CourierPointsLoadingState()
                    is CourierPointsUiState.Error ->
                        CourierPointsErrorState(text = s.message, onRetry = { vm.refresh() })
                    is CourierPointsUiState.Content ->
                        CourierPointsContentArea(
                            items = s.items,
                            showConditionsBanner = s.showConditionsUpdatedBanner,
                            onPointClick = onPointClick,
                            onMyRequestsClick = onMyRequestsClick,
                            onBannerDismiss = { vm.refresh() },
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                        )
                }
            }
            // Declared after the Column inside the Box, so the indicator is drawn over the top
            // edge of the content.
            PullToRefreshContainer(
                state = pullState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}

@Composable
private fun CourierPointsLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        repeat(4) { CourierCardSkeleton() }
    }
}

@Composable
fun CourierPointsContentArea(
    items: List<CourierPointListItemDto>,
    showConditionsBanner: Boolean,
    onPointClick: (Int) -> Unit,
    onMyRequestsClick: () -> Unit,
    onBannerDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The banner hides itself after a few seconds
    LaunchedEffect(showConditionsBanner) {
        // If the flag turns false before the 3000 ms pass, the key change cancels this coroutine
        // and onBannerDismiss is not called. The timer restarts only when the flag changes, not on
        // recomposition.
        if (showConditionsBanner) {
            delay(3000)
            // At the call site this is vm.refresh(). The banner disappears only if the next state
            // has showConditionsUpdatedBanner false.
            onBannerDismiss()
        }
    }
    Box(modifier = modifier) {
        Column(Modifier.fillMaxSize()) {
            // Expanding and shrinking vertically pushes the list down while the banner is shown
            // instead of overlaying the first card.
            AnimatedVisibility(
                visible = showConditionsBanner,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                ConditionsUpdatedBanner()
            }
            if (items.isEmpty()) {
                // The weight gives the empty message all the remaining height, so its centred
                // content sits in the middle of the free area.
                CourierPointsEmptyState(Modifier.weight(1f))
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by point id, so ids must be unique within one list, because
                    // LazyColumn rejects duplicate keys. Keys also keep each item's state attached
                    // to its point when the order changes.
                    items(items, key = { it.id }) { point ->
                        CourierPointCard(
                            dto = point,
                            onClick = { onPointClick(point.id) },
                        )
                    }
                }
            }
        }
        // Declared after the Column, so it floats above the list. navigationBarsPadding keeps it
        // above the system navigation bar.
        CourierPointsMyRequestsButton(
            onClick = onMyRequestsClick,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}

@Composable
private fun CourierPointsMyRequestsButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        shape = RoundedCornerShape(14.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = CourierColors.tonalSurface,
            contentColor = CourierColors.textPrimary,
        ),
    ) {
        MyRequestsButtonLabel()
    }
}

@Composable
private fun CourierPointCard(
    dto: CourierPointListItemDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A label from the server wins. When it is null, the text is derived from isAvailable. The
    // pill colour always follows isAvailable, so a label that disagrees with the boolean still
    // gets the boolean's colour.
    val availabilityStatus = dto.availabilityLabel
        ?: if (dto.isAvailable) "Доступно" else "Недоступно"
    // Blank strings are treated like null, so "  " hides the schedule just as a missing value
    // does.
    val compactWorkingHours = dto.workingHoursShort?.takeIf(String::isNotBlank)
    val availabilityNoteLabel = dto.availabilityNote?.takeIf(String::isNotBlank)?.let(::formatAvailabilityNote)
    // True only when short working hours are present. It then limits the time line to one line and
    // moves the note into its own warning line below.
    val highlightScheduleLine = compactWorkingHours != null

    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        color = CourierColors.cardBackground,
        border = BorderStroke(1.dp, CourierColors.cardBorder),
    ) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                PointLogoThumbnail(
                    imageUrl = dto.imageUrl,
                    title = dto.title,
                    muted = !dto.isAvailable,
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = dto.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = CourierColors.textPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    dto.descriptionShort?.takeIf(String::isNotBlank)?.let { description ->
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodySmall,
                            color = CourierColors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Null or negative prices show no pill. Zero passes the check and is shown as "0".
                dto.currentDeliveryPriceTokens?.takeIf { it >= 0 }?.let { price ->
                    Spacer(Modifier.width(8.dp))
                    PointPricePill(
                        text = price.toString(),
                        muted = !dto.isAvailable,
                    )
                }
            }

            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    painter = painterResource(R.drawable.ic_courier_clock),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = CourierColors.textHint,
                )
                Spacer(Modifier.width(6.dp))
                // Falls back from hours to the formatted note to a fixed placeholder. With hours
                // "9–18" and a note, this line shows "9–18" and the note goes below. With no
                // hours, the note appears here instead, up to three lines, and is not repeated.
                val timeText = compactWorkingHours
                    ?: availabilityNoteLabel
                    ?: "График уточняется"
                Text(
                    text = timeText,
                    modifier = Modifier.weight(1f),
                    color = CourierColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = if (highlightScheduleLine) 1 else 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                PointAvailabilityPill(
                    text = availabilityStatus,
                    available = dto.isAvailable,
                )
            }
            // Both conditions are required, so the note is never shown twice: without hours it
            // already fills the time line above.
            if (availabilityNoteLabel != null && highlightScheduleLine) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = availabilityNoteLabel,
                    color = CourierColors.warningText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = CourierColors.textHint,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = dto.address,
                    modifier = Modifier.weight(1f),
                    color = CourierColors.textHint,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun PointPricePill(text: String, muted: Boolean, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = CourierColors.tonalSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_crystal_badge),
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = if (muted) CourierColors.textHint else CourierColors.crystal,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (muted) CourierColors.textHint else CourierColors.textPrimary,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun PointAvailabilityPill(text: String, available: Boolean, modifier: Modifier = Modifier) {
    val tint = if (available) CourierColors.successText else CourierColors.errorText
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(tint.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(tint),
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = text,
            color = tint,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun PointLogoThumbnail(
    imageUrl: String?,
    title: String,
    muted: Boolean = false,
) {
    Surface(
        modifier = Modifier.size(44.dp),
        shape = RoundedCornerShape(12.dp),
        color = CourierColors.tonalSurface,
    ) {
        // Coil shows the placeholder while loading and the error image on failure. It uses the
        // fallback when the resolved model is null. All three use the same tile drawable, so the
        // slot is never blank.
        AsyncImage(
            model = NewsApi.resolveMediaUrl(imageUrl),
            contentDescription = title,
            modifier = Modifier
                .size(44.dp)
                .padding(6.dp),
            placeholder = painterResource(R.drawable.ic_tile_courier),
            error = painterResource(R.drawable.ic_tile_courier),
            fallback = painterResource(R.drawable.ic_tile_courier),
            contentScale = ContentScale.Crop,
            alpha = if (muted) 0.7f else 1f,
        )
    }
}

@Composable
private fun CourierPointsEmptyState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                painter = painterResource(R.drawable.ic_tile_courier),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = CourierColors.textHint,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Нет доступных точек",
                style = MaterialTheme.typography.titleSmall,
                color = CourierColors.textSecondary,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Потяните вниз для обновления",
                style = MaterialTheme.typography.bodyMedium,
                color = CourierColors.textHint,
            )
        }
    }
}

@Composable
private fun CourierPointsErrorState(text: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = text,
                modifier = Modifier.padding(bottom = 16.dp),
                color = CourierColors.textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(
                onClick = onRetry,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
            ) {
                RetryButtonLabel()
            }
        }
    }
}

// Splits the note at the availability marker into the note itself and the hours, one per line
private fun formatAvailabilityNote(value: String): String {
    // Surrounding whitespace is removed first, so a note with no marker comes back only trimmed.
    val normalized = value.trim()
    val marker = "Доступно "
    // The marker includes a trailing space and is matched case-insensitively. Only its first
    // occurrence splits the note, and "Доступно" at the very end, with no space after it, is not a
    // match.
    val index = normalized.indexOf(marker, ignoreCase = true)
    if (index < 0) return normalized
    // Trailing dots and spaces are dropped, so the first line does not end in a full stop.
    val note = normalized.substring(0, index).trim().trimEnd('.', ' ')
    val hours = normalized.substring(index + marker.length).trim()
        .replaceFirstChar { it.lowercaseChar() }
    // Blank parts are filtered out. "Перерыв. Доступно С 14:00" gives "Перерыв\nс 14:00", while
    // "доступно с 14:00" has an empty note and gives just "с 14:00".
    return listOf(note, hours).filter(String::isNotBlank).joinToString(separator = "\n")
}

@Composable
private fun ConditionsUpdatedBanner() {
    CourierInfoBanner(
        text = "Условия доставки обновились — проверьте цены и доступность точек",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        icon = Icons.Default.Info,
    )
}

@Composable
private fun MyRequestsButtonLabel() {
    Text("Мои заявки", fontWeight = FontWeight.SemiBold)
}

@Composable
private fun RetryButtonLabel() {
    Text("Повторить", fontWeight = FontWeight.SemiBold)
}
