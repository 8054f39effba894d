/*
 * Renders a courier's rating and delivery statistics screen from a view model's state.
 * CourierRatingStatsScreen collects that state, shows any error banner first, and then chooses one
 * body: the stats list when stats exist, a spinner while loading, or otherwise a placeholder text.
 * StatsContent builds a lazy list of a rating headline, an optional per-star distribution, work
 * counters and review cards, each drawn by its own private composable. ReviewCard relies on
 * formatReviewDate to turn an offset timestamp into a local day string.
 */
package com.selnenix.vl.courier.stats.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierDeliveryReviewDto
import com.selnenix.vl.CourierDeliveryStatsDto
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.courier.stats.CourierRatingStatsViewModel
import com.selnenix.vl.ui.KupolTopBar
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * One amber shared by the average figure, the headline stars, the 4- and 5-star bars and the
 * review stars, so they always match.
 */
private val StarActive = Color(0xFFF6B90A)

@Composable
fun CourierRatingStatsScreen(
    vm: CourierRatingStatsViewModel,
    onBack: () -> Unit,
) {
    // collectAsState subscribes to the view model's state flow, and the screen recomposes on each
    // new value.
    val state by vm.state.collectAsState()

    CourierCabinetTheme {
        Scaffold(
            topBar = {
                KupolTopBar(
                    title = "Мой рейтинг",
                    subtitle = "Отзывы и статистика доставок",
                    onBack = onBack,
                )
            },
            containerColor = CourierColors.screenBackground,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The banner sits above the body rather than replacing it, so an error can appear
                // together with stats, the spinner or the placeholder.
                state.error?.let { err ->
                    CourierInfoBanner(
                        message = err,
                        modifier = Modifier.padding(14.dp),
                        isError = true,
                    )
                }
                when {
                    // The branch order decides what wins: when stats are present they are shown
                    // even if loading is also true, and the spinner appears only while there are
                    // no stats yet.
                    state.stats != null -> StatsContent(state.stats!!)
                    state.loading -> {
                        Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = CourierColors.info)
                        }
                    }
                    else -> {
                        // Reached when there are no stats and nothing is loading, for example
                        // after a failed load, in which case the error banner and this text show
                        // together.
                        Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("Статистика недоступна", color = CourierColors.textHint)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun StatsContent(dto: com.selnenix.vl.CourierDeliveryStatsDto) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // spacedBy only adds the 12 dp gap between items, so these leading and trailing spacers
        // pad the list's top and bottom edges.
        item { Spacer(Modifier.height(4.dp)) }
        item { RatingHero(dto) }
        // The distribution card is left out entirely when there are no reviews, rather than
        // showing five empty bars.
        if (dto.totalReviews > 0) {
            item { RatingBreakdown(dto) }
        }
        item { WorkStats(dto) }
        item { Spacer(Modifier.height(4.dp)) }
        // An empty review list shows an encouraging hint instead of cards. The rating headline and
        // work stats above it are still shown.
        if (dto.reviews.isEmpty()) {
            item {
                CourierInfoBanner(
                    message = "Пока нет отзывов после доставок. Выполняйте заявки на высоком уровне — клиенты поставят оценку.",
                )
            }
        } else {
            // Items are addressed by index with no keys, so Compose tracks each review card by its
            // position in the list.
            items(dto.reviews.size) { index ->
                ReviewCard(dto.reviews[index])
            }
        }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun RatingHero(dto: com.selnenix.vl.CourierDeliveryStatsDto) {
    val avg = dto.ratingAvg
    CourierSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Locale.US fixes the decimal point regardless of device locale, and %.1f rounds
                // half up, so 4.76 shows as "4.8". A null average shows a dash in the hint color.
                Text(
                    text = avg?.let { String.format(Locale.US, "%.1f", it) } ?: "—",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (avg != null) StarActive else CourierColors.textHint,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = when {
                        // A non-null average takes priority. A positive count with a null average
                        // is treated as too few ratings to show yet, and a zero count means no
                        // ratings at all.
                        avg != null -> "Средняя оценка · ${dto.ratingCount} отзывов"
                        dto.ratingCount > 0 -> "Оценок пока мало — рейтинг появится позже"
                        else -> "Рейтинг появится после первых оценок"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = CourierColors.textSecondary,
                )
            }
            if (avg != null) {
                // The star count truncates rather than rounds, so 4.8 draws four stars. There are
                // no half stars, and the clamp keeps a value outside 0..5 from producing a
                // negative or oversized repeat.
                val fullStars = avg.toInt().coerceIn(0, 5)
                Text(
                    text = "★".repeat(fullStars),
                    color = StarActive,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

@Composable
private fun RatingBreakdown(dto: com.selnenix.vl.CourierDeliveryStatsDto) {
    // The divisor is kept at least 1 so the fraction below can never divide by zero, even though
    // the caller only renders this card when totalReviews is positive.
    val total = dto.totalReviews.coerceAtLeast(1)
    CourierSectionCard {
        Text(
            "Распределение оценок",
            fontWeight = FontWeight.Bold,
            color = CourierColors.textPrimary,
        )
        Spacer(Modifier.height(10.dp))
        // The rows run from 5 stars at the top down to 1. A star value missing from the breakdown
        // map counts as 0.
        for (stars in 5 downTo 1) {
            val count = dto.breakdown[stars] ?: 0
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label and count columns both use a fixed 28 dp width, so the bars between
                // them start and end at the same x in every row.
                Text(
                    "$stars★",
                    modifier = Modifier.width(28.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = CourierColors.textSecondary,
                )
                // This is the grey track that takes the remaining width. The coloured fill is
                // drawn inside it and clipped to the same pill shape.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(CourierColors.tonalSurface),
                ) {
                    // A zero count draws no fill, leaving only the empty track.
                    if (count > 0) {
                        // The fill width is the share of all reviews: 3 of 12 gives 0.25 of the
                        // track. Ratings of 4 and 5 use amber, and ratings of 1 to 3 use the error
                        // color.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(count.toFloat() / total)
                                .height(8.dp)
                                .clip(RoundedCornerShape(50))
                                .background(
                                    if (stars >= 4) StarActive else CourierColors.errorText,
                                ),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    count.toString(),
                    modifier = Modifier.width(28.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = CourierColors.textSecondary,
                )
            }
        }
    }
}

@Composable
private fun WorkStats(dto: com.selnenix.vl.CourierDeliveryStatsDto) {
    CourierSectionCard {
        Text(
            "Работа по доставкам",
            fontWeight = FontWeight.Bold,
            color = CourierColors.textPrimary,
        )
        Spacer(Modifier.height(10.dp))
        // The tiles form two rows of two, and weight(1f) gives the tiles in each row equal widths.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatTile(
                label = "Доставлено",
                value = dto.deliveredCount.toString(),
                modifier = Modifier.weight(1f),
            )
            StatTile(
                label = "Опыт",
                value = "${dto.experiencePoints} XP",
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatTile(
                label = "Выплачено",
                value = "${dto.paidOutTokens} 💎",
                modifier = Modifier.weight(1f),
            )
            // Only the pending tile can be highlighted, and only when some tokens are still
            // waiting, which turns its value green.
            StatTile(
                label = "Ждёт выплаты",
                value = "${dto.pendingPayoutTokens} 💎",
                modifier = Modifier.weight(1f),
                highlight = dto.pendingPayoutTokens > 0,
            )
        }
    }
}

@Composable
private fun StatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
) {
    // Each tile shows a small hint-colored label above a bold value. The highlight only changes
    // the value's color.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = CourierColors.tonalSurfaceLow,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = CourierColors.textHint)
            Spacer(Modifier.height(2.dp))
            Text(
                value,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = if (highlight) CourierColors.successText else CourierColors.textPrimary,
            )
        }
    }
}

@Composable
private fun ReviewCard(review: CourierDeliveryReviewDto) {
    CourierSectionCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Filled stars are followed by hollow ones so the row totals five: a rating of 3 gives
            // ★★★☆☆, 7 gives five filled and no hollow, and -2 gives no filled and five hollow.
            Text(
                text = "★".repeat(review.rating.coerceIn(0, 5)) +
                    "☆".repeat((5 - review.rating).coerceIn(0, 5)),
                color = StarActive,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                review.authorName,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                color = CourierColors.textPrimary,
            )
            Text(
                formatReviewDate(review.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = CourierColors.textHint,
            )
        }
        // A null or blank comment is skipped together with its spacer, so no empty gap is left.
        review.comment?.takeIf { it.isNotBlank() }?.let { comment ->
            Spacer(Modifier.height(6.dp))
            Text(comment, style = MaterialTheme.typography.bodyMedium, color = CourierColors.textSecondary)
        }
        // The request number line appears only when the review carries a request id.
        review.requestId?.let { id ->
            Spacer(Modifier.height(4.dp))
            Text("Заявка №$id", style = MaterialTheme.typography.labelSmall, color = CourierColors.textHint)
        }
    }
}

// Shows the date in the local zone; an unparsable value is shown as given.
private fun formatReviewDate(iso: String?): String {
    // A null value and a whitespace-only value both collapse to a blank string and return an empty
    // label.
    val raw = iso?.trim().orEmpty()
    if (raw.isBlank()) return ""
    return runCatching {
        // The text must be ISO-8601 with an offset. Converting to the device zone before
        // formatting as dd.MM.yyyy means the shown day can differ from the day in the stored
        // offset. runCatching catches any parse or format exception.
        OffsetDateTime.parse(raw)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    }.getOrElse { raw }
}
