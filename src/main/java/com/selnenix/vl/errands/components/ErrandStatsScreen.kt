/*
 * Renders a courier's errand statistics from ErrandsUiState. While no stats object exists it shows
 * a spinner or a fallback message. Otherwise it builds a scrolling list of rating summary, star
 * distribution, work counters and one card per review. Each private helper takes the same stats
 * DTO and wraps its content in CourierSectionCard. Nothing is remembered between recompositions,
 * so every value is derived again from the DTO each time.
 */
package com.selnenix.vl.errands.components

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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandCourierReviewDto
import com.selnenix.vl.errands.ErrandCourierStatsDto
import com.selnenix.vl.errands.ErrandsUiState

import java.util.Locale

@Composable
fun ErrandStatsScreen(state: ErrandsUiState, modifier: Modifier = Modifier) {
    // Copying into a local val lets the null check below smart-cast it for the rest of the
    // function.
    val stats = state.stats
    if (stats == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The loading flag is read only while stats is null. A refresh that runs after stats
            // arrived keeps showing the old data with no spinner.
            if (state.statsLoading) {
                CircularProgressIndicator(color = ErrandsColors.accent)
            } else {
                Text("Статистика недоступна", color = ErrandsColors.textHint)
            }
        }
        // The early return keeps the LazyColumn from running without stats, since everything below
        // dereferences them.
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Spacer(Modifier.height(2.dp)) }
        item { RatingHero(stats) }
        // The distribution card is left out when there are no reviews. RatingBreakdown also guards
        // its own division in case it is called anyway.
        if (stats.totalReviews > 0) {
            item { RatingBreakdown(stats) }
        }
        item { WorkStats(stats) }
        item { Spacer(Modifier.height(2.dp)) }
        // This hint checks the loaded reviews list, not totalReviews. If the two disagree, the
        // distribution card and this "no reviews" text can both appear.
        if (stats.reviews.isEmpty()) {
            item {
                Text(
                    "Отзывов пока нет. Отмечай личность отправителя и выполняй поручения — рейтинг появится здесь.",
                    color = ErrandsColors.textHint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Items carry no key, so list identity is by position. Inserting a review at the top
        // shifts every later card's slot.
        items(stats.reviews.size) { index -> ReviewCard(stats.reviews[index]) }
        item { Spacer(Modifier.height(24.dp)) }
    }
}

@Composable
private fun RatingHero(dto: ErrandCourierStatsDto) {
    val r = dto.rating
    // avg is null both when there is no rating object and when the rating has no average. The
    // subtitle below uses totalReviews to tell those cases apart.
    val avg = r?.avg
    CourierSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Locale.US fixes a dot as the decimal separator whatever the device locale is, so
                // 4.66 shows as "4.7".
                Text(
                    if (avg != null) String.format(Locale.US, "%.1f", avg) else "—",
                    color = if (avg != null) StarActive
                    else ErrandsColors.textHint,
                    fontWeight = FontWeight.ExtraBold,
                    style = MaterialTheme.typography.displaySmall,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    when {
                        // The count comes from the rating object and falls back to 0. The noun
                        // after it stays in one fixed form for every count.
                        avg != null -> "Средняя оценка · ${dto.rating?.count ?: 0} отзывов"
                        // This branch covers reviews that exist while no average is supplied yet.
                        dto.totalReviews > 0 -> "Оценок пока мало — рейтинг появится позже"
                        else -> "Рейтинг появится после первых оценок"
                    },
                    color = ErrandsColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (avg != null) {
                // Stars come from the truncated average, so 4.7 gives toInt 4 and "★★★★" while the
                // big number shows "4.7". The coercion keeps the star count within 0..5.
                Text(
                    "★".repeat(avg.toInt().coerceIn(0, 5)),
                    color = StarActive,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
        }
    }
}

@Composable
private fun RatingBreakdown(dto: ErrandCourierStatsDto) {
    // Clamping to at least 1 avoids dividing by zero. With 10 reviews and 3 five-star ones, the
    // five-star fraction is 3/10 = 0.3.
    val total = dto.totalReviews.coerceAtLeast(1)
    CourierSectionCard {
        Text("Распределение оценок", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // Rows run from 5 down to 1. A star value missing from the breakdown map shows as 0.
        for (stars in 5 downTo 1) {
            val count = dto.breakdown[stars] ?: 0
            // The fraction is not clamped, so it relies on breakdown counts not exceeding
            // totalReviews.
            val fraction = count.toFloat() / total.toFloat()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "${stars}★",
                    modifier = Modifier.width(28.dp),
                    color = ErrandsColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ErrandsColors.tonalSurface),
                ) {
                    // Zero-count rows draw only the grey track with no filled bar.
                    if (count > 0) {
                        Box(
                            Modifier
                                .fillMaxWidth(fraction)
                                .height(8.dp)
                                .clip(RoundedCornerShape(50))
                                .background(
                                    if (stars >= 4) StarActive
                                    else ErrandsColors.errorText,
                                ),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    "$count",
                    modifier = Modifier.width(28.dp),
                    color = ErrandsColors.textSecondary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

@Composable
private fun WorkStats(dto: ErrandCourierStatsDto) {
    CourierSectionCard {
        Text("Работа по поручениям", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatTile("Выполнено", "${dto.completedCount}", Modifier.weight(1f))
            // Integer division drops the leftover kopecks, so 12345 kopecks shows as "123 ₽".
            StatTile("Заработано", "${dto.earnedKopecks / 100} ₽", Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Token fees are shown as the raw count, with no conversion.
            StatTile("Комиссии", "${dto.feeSpentTokens} 💎", Modifier.weight(1f))
            StatTile("Отказы", "${dto.canceledCount}", Modifier.weight(1f))
        }
    }
}

@Composable
private fun StatTile(title: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = ErrandsColors.tonalSurfaceLow,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(title, color = ErrandsColors.textHint, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(2.dp))
            Text(value, color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun ReviewCard(dto: ErrandCourierReviewDto) {
    CourierSectionCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The two strings add up to five symbols for ratings 0..5, so 3 gives "★★★☆☆".
            // Out-of-range values are coerced per part. A rating of 7 gives five filled and no
            // empty stars, and -1 gives no filled and five empty.
            Text(
                "★".repeat(dto.rating.coerceIn(0, 5)) + "☆".repeat((5 - dto.rating).coerceIn(0, 5)),
                color = StarActive,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) makes the author name take the leftover width, which pushes the timestamp
            // to the right edge.
            Text(
                dto.authorName,
                modifier = Modifier.weight(1f),
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                formatErrandStamp(dto.createdAt),
                color = ErrandsColors.textHint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Null or whitespace-only comments add neither the spacer nor the text.
        dto.comment?.takeIf { it.isNotBlank() }?.let { comment ->
            Spacer(Modifier.height(6.dp))
            Text(comment, color = ErrandsColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // publicCode is shown whenever it is non-null, with no check for blank.
        dto.publicCode?.let { code ->
            Spacer(Modifier.height(4.dp))
            Text(code, color = ErrandsColors.textHint, style = MaterialTheme.typography.labelSmall)
        }
    }
}
