/*
 * Shows the directory moderation queue as a screen with a top bar, two queue filter chips and a
 * scrollable list of listing cards. All displayed data comes from the view model's uiState, and
 * the refresh and queue-switch actions go back to the view model. A card tap calls onOpenDetail
 * directly, and ids emitted on the view model's openDetail flow are sent to the same callback.
 * Each card builds its author, category, date and tariff lines from nullable fields, falling back
 * to placeholder strings where needed.
 */
package com.selnenix.vl.directory.moderation.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.DirectoryModerationListingDto
import com.selnenix.vl.R
import com.selnenix.vl.directory.components.DirectoryColors
import com.selnenix.vl.directory.moderation.DirectoryModerationQueueUiState
import com.selnenix.vl.directory.moderation.DirectoryModerationQueueViewModel
import com.selnenix.vl.directory.moderation.computePeriodEndFromToday
import com.selnenix.vl.directory.moderation.formatIsoDateToRu
import com.selnenix.vl.directory.moderation.normalizeNullableText
import com.selnenix.vl.directory.moderation.resolveDirectoryStatusLabel
import com.selnenix.vl.ui.KupolTopBar
import java.util.Locale

/**
 * Reads uiState once per composition, so the screen recomposes whenever the view model publishes a
 * new state.
 */
@Composable
fun DirectoryModerationQueueScreen(
    vm: DirectoryModerationQueueViewModel,
    onBack: () -> Unit,
    onOpenDetail: (listingId: Int) -> Unit
) {
    val uiState = vm.uiState
    val context = LocalContext.current
    // With a Unit key the effect starts once when the screen enters composition and is cancelled
    // when it leaves, so ids emitted while the screen is gone do not trigger navigation.
    LaunchedEffect(Unit) {
        vm.openDetail.collect { id -> onOpenDetail(id) }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(DirectoryColors.screenBackground)
    ) {
        // The refresh action is disabled while uiState.loading is true, so a second tap cannot
        // start another loadQueueAndAccess call before the current one finishes.
        KupolTopBar(
            title = stringResource(R.string.directory_moderation_title),
            subtitle = if (uiState.items.isNotEmpty()) {
                // The count subtitle is passed only when there are items; for an empty list null
                // is passed instead of a zero count.
                stringResource(R.string.directory_moderation_queue_count, uiState.items.size)
            } else {
                null
            },
            onBack = onBack,
            actions = {
                OutlinedButton(
                    onClick = { vm.loadQueueAndAccess() },
                    enabled = !uiState.loading,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(
                        stringResource(R.string.directory_moderation_refresh),
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.width(4.dp))
            }
        )
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(DirectoryColors.cardBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The first value of each pair is the key passed to selectQueue, and a chip is
            // selected only when uiState.queue equals that key exactly.
            listOf(
                "on_moderation" to "Новые карточки",
                "pending_changes" to "Правки"
            ).forEach { (key, label) ->
                FilterChip(
                    selected = uiState.queue == key,
                    onClick = { vm.selectQueue(key) },
                    label = { Text(label) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = DirectoryColors.info,
                        selectedLabelColor = DirectoryColors.onInfo
                    )
                )
                // A spacer follows every chip, including the last one, which leaves a trailing 8dp
                // gap.
                Spacer(Modifier.width(8.dp))
            }
        }
        // weight(1f) gives this box all the height left below the top bar and the chip row.
        Box(modifier = Modifier.weight(1f)) {
            // The branches are checked in order and the first match wins. The spinner replaces
            // content only when the list is empty, so a refresh keeps the current cards visible.
            // An error also hides the list only when there is nothing to show. The empty message
            // reuses the count string with 0.
            when {
                uiState.loading && uiState.items.isEmpty() -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = DirectoryColors.info
                    )
                }
                uiState.authRequired -> Center(stringResource(R.string.directory_create_requires_auth), error = true)
                uiState.error != null && uiState.items.isEmpty() -> Center(uiState.error, error = true)
                uiState.noAccess -> Center(stringResource(R.string.directory_moderation_no_access))
                uiState.items.isEmpty() -> Center(stringResource(R.string.directory_moderation_queue_count, 0))
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp)
                ) {
                    // Keying items by id keeps each item tied to its listing when the list
                    // changes. Compose lazy lists throw if two items share a key, so ids must be
                    // unique within uiState.items.
                    items(uiState.items, key = { it.id }) { listing ->
                        QueueCard(listing = listing, onClick = { onOpenDetail(listing.id) })
                    }
                }
            }
        }
    }
}

/**
 * Fills the available space and centers a single text line, using the theme's error color when
 * error is true and the secondary text color otherwise.
 */
@Composable
private fun Center(text: String, error: Boolean = false) {
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (error) MaterialTheme.colorScheme.error else DirectoryColors.textSecondary,
            fontSize = 14.sp
        )
    }
}

@Composable
internal fun QueueCard(
    listing: DirectoryModerationListingDto,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = DirectoryColors.cardBackground,
        border = BorderStroke(1.dp, DirectoryColors.cardBorder)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // The logo URL goes through DirectoryApi.resolveMediaUrl, and the same placeholder
            // drawable is shown while the image loads and when loading fails.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(DirectoryApi.resolveMediaUrl(listing.logoUrl))
                    .crossfade(true)
                    .placeholder(R.drawable.img_avatar_placeholder)
                    .error(R.drawable.img_avatar_placeholder)
                    .build(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp))
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When normalizeNullableText returns null for the title, the fallback string
                    // is formatted with the listing id.
                    Text(
                        text = normalizeNullableText(listing.title)
                            ?: stringResource(R.string.directory_listing_title_fallback, listing.id),
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        color = DirectoryColors.textPrimary
                    )
                    DirectoryStatusChip(listing.status)
                }
                // The meta line can be empty, for example when the author falls back to "not
                // specified" but there is no category or date. In that case both the spacer and
                // the text are skipped.
                val meta = buildQueueMeta(context, listing)
                if (meta.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(meta, fontSize = 12.sp, color = DirectoryColors.textSecondary)
                }
                Spacer(Modifier.height(4.dp))
                // Listings with pending field changes show a count of those fields in the warning
                // color instead of the tariff line. For example, three pending fields give
                // "Изменены поля: 3".
                val infoLine = if (listing.pendingFields.isNotEmpty()) {
                    "Изменены поля: ${listing.pendingFields.size}"
                } else {
                    formatTariffLine(context, listing)
                }
                Text(
                    text = infoLine,
                    fontSize = 12.sp,
                    color = if (listing.pendingFields.isNotEmpty()) {
                        DirectoryColors.warning
                    } else {
                        DirectoryColors.textSecondary
                    }
                )
            }
        }
    }
}

@Composable
private fun DirectoryStatusChip(status: String) {
    val context = LocalContext.current
    // The status is trimmed and lowercased with Locale.ROOT before matching, so " Active " gets
    // the active colors. Expired and blocked share the inactive colors, and any other value uses
    // the draft colors. The label is resolved from the raw, unnormalized status.
    val (fg, bg) = when (status.trim().lowercase(Locale.ROOT)) {
        "active" -> DirectoryColors.statusActiveFg to DirectoryColors.statusActiveBg
        "on_moderation" -> DirectoryColors.statusModerationFg to DirectoryColors.statusModerationBg
        "expired" -> DirectoryColors.statusInactiveFg to DirectoryColors.statusInactiveBg
        "blocked" -> DirectoryColors.statusInactiveFg to DirectoryColors.statusInactiveBg
        else -> DirectoryColors.statusDraftFg to DirectoryColors.statusDraftBg
    }
    Surface(shape = RoundedCornerShape(8.dp), color = bg) {
        Text(
            text = resolveDirectoryStatusLabel(context, status),
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }
}

/**
 * The author is the organization name, else the owner name, else the "not specified" string. The
 * author is therefore always non-blank.
 */
private fun buildQueueMeta(context: Context, item: DirectoryModerationListingDto): String {
    val author = normalizeNullableText(item.organizationName)
        ?: normalizeNullableText(item.ownerName)
        ?: context.getString(R.string.directory_value_not_specified)
    // listOfNotNull drops null parts, so a category with no subcategory gives just the category
    // name, and both null gives an empty string.
    val category = listOfNotNull(item.categoryName, item.subcategoryName).joinToString(" / ")
    val created = formatIsoDateToRu(item.createdAt)
    // Null and blank parts are dropped before joining. For example, author "Org", an empty
    // category and a parseable date give "Org • <created text>" with no empty segment between
    // them.
    return listOf(
        author,
        category,
        created?.let { context.getString(R.string.directory_moderation_created_at_format, it) }
    ).filterNotNull().filter { it.isNotBlank() }.joinToString(" • ")
}

/**
 * Picks the most detailed tariff string the available data allows, from name, days and end date
 * down to a generic unknown text.
 */
private fun formatTariffLine(context: Context, item: DirectoryModerationListingDto): String {
    val tariffName = normalizeNullableText(item.tariffName)
    // A duration of zero or less counts as absent, so no end date is estimated from it and the
    // with-days format is not used.
    val durationDays = item.tariffDurationDays?.takeIf { it > 0 }
    // The estimate is always computed when a positive duration exists, even if the stored end date
    // later takes precedence.
    val estimated = durationDays?.let { computePeriodEndFromToday(it) }
    // Falls back to an end date estimated from today when the stored one is missing or unparseable
    val formatted = formatIsoDateToRu(item.periodEndsAt) ?: estimated?.let { formatIsoDateToRu(it) }
    // For example, tariff "Basic", 30 days and no stored end date: the end date is estimated 30
    // days from today, formatted, and the first branch is used. With no duration and no stored
    // date, formatted is null and only the tariff name is shown.
    return when {
        tariffName != null && durationDays != null && formatted != null -> {
            context.getString(
                R.string.directory_moderation_queue_tariff_period_with_days,
                tariffName,
                durationDays,
                formatted
            )
        }
        // This branch is reached when a stored end date parses but the duration is missing or not
        // positive.
        tariffName != null && formatted != null -> {
            context.getString(R.string.directory_moderation_queue_tariff_period, tariffName, formatted)
        }
        tariffName != null -> {
            context.getString(R.string.directory_moderation_queue_tariff_only, tariffName)
        }
        else -> {
            // Used whenever the tariff name is null or blank after normalization, even if a
            // duration or end date exists.
            context.getString(R.string.directory_moderation_queue_tariff_unknown)
        }
    }
}
