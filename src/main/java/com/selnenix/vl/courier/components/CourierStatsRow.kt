/*
 * Renders a row of three equally weighted stat cards for a courier: rating, experience points and
 * active offers. CourierStatsRow checks the rating, turns it into a progress fraction and picks
 * each card's text, font size and line count. It then passes these to the private StatCard, which
 * draws a rounded Surface holding an icon, value, label, optional progress bar and caption. Only
 * the rating card receives onClick, so the other two are never clickable. All colors come from
 * CourierColors.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Горизонтальные stat-карточки статистики курьера. */
@Composable
fun CourierStatsRow(
    rating: Double?,
    reviewCount: Int,
    xp: Int,
    activeOffers: Int,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // A rating that is null, NaN, infinite, zero or negative counts as absent, so the new-courier
    // card is shown instead of a misleading 0.0.
    val validRating = rating?.takeIf { it.isFinite() && it > 0.0 }
    // Maps the 0–5 scale to a whole percent: 4.37 gives 87.4, which is truncated to 87. Values
    // above 5 are clamped to 100, and the absent case yields 0.
    val percent = ((validRating ?: 0.0) / 5.0 * 100).toInt().coerceIn(0, 100)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (validRating != null) {
            // String.format uses the device's default locale, so 4.37 shows as 4.4 or 4,4.
            // Progress is the truncated percent as a fraction, here 0.87.
            StatCard(
                iconTint = CourierColors.ratingColor(validRating),
                icon = Icons.Default.Star,
                caption = "Рейтинг",
                value = String.format("%.1f", validRating),
                valueFont = 22.sp,
                lines = 1,
                label = "$reviewCount отз.",
                progress = percent / 100f,
                progressTint = CourierColors.ratingColor(validRating),
                onClick = onClick,
                modifier = Modifier.weight(1f),
            )
        } else {
            // Without a rating, progress is null so no bar is drawn. The longer value gets two
            // lines and a smaller 15.sp font so it fits the narrow card.
            StatCard(
                iconTint = CourierColors.textHint,
                icon = Icons.Default.Star,
                caption = "Рейтинг",
                value = "Новый курьер",
                valueFont = 15.sp,
                lines = 2,
                label = "Рейтинг появится после первого заказа",
                progress = null,
                progressTint = Color.Transparent,
                onClick = onClick,
                modifier = Modifier.weight(1f),
            )
        }

        // The experience card always shows the raw xp number with no bar. Its progressTint is
        // never used because progress is null.
        StatCard(
            iconTint = CourierColors.experienceBlue,
            icon = Icons.AutoMirrored.Filled.TrendingUp,
            caption = "Опыт",
            value = "$xp",
            valueFont = 22.sp,
            lines = 1,
            label = "XP",
            progress = null,
            progressTint = CourierColors.experienceBlue,
            modifier = Modifier.weight(1f),
        )

        // Zero and negative counts both show the word with a two-line, 18.sp layout. Only a
        // positive count shows the number.
        val isActive = activeOffers > 0
        StatCard(
            iconTint = if (isActive) CourierColors.info else CourierColors.textHint,
            icon = Icons.Default.AssignmentTurnedIn,
            caption = "Заявки",
            value = if (isActive) "$activeOffers" else "Нет",
            valueFont = if (isActive) 22.sp else 18.sp,
            lines = if (isActive) 1 else 2,
            label = if (isActive) "активных" else "активных офферов",
            progress = null,
            progressTint = Color.Transparent,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun StatCard(
    iconTint: Color,
    icon: ImageVector,
    caption: String,
    value: String,
    valueFont: TextUnit,
    lines: Int,
    label: String,
    progress: Float?,
    progressTint: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when a callback exists, so cards without one get no ripple or click
    // semantics. It extends the caller's modifier, so the row's weight is kept.
    val clickModifier = if (onClick != null) modifier.clickable { onClick() } else modifier
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = CourierColors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
        modifier = clickModifier,
    ) {
        Column(modifier = Modifier.padding(14.dp), horizontalAlignment = Alignment.Start) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = iconTint,
            )
            Spacer(Modifier.height(8.dp))
            // Line height is the font size plus 2 sp, so 22.sp gives 24.sp. Text that exceeds
            // maxLines is cut with an ellipsis.
            Text(
                text = value,
                fontSize = valueFont,
                fontWeight = FontWeight.Bold,
                lineHeight = (valueFont.value + 2).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = lines,
                color = CourierColors.textPrimary,
            )
            Text(
                text = label,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                color = CourierColors.textSecondary,
            )
            // The bar and its spacer appear only when progress is non-null, so cards can differ in
            // height. The row aligns them to the top.
            if (progress != null) {
                Spacer(Modifier.height(8.dp))
                // The progress lambda returns a fraction in 0..1. Clipping to a 50 percent corner
                // shape rounds the track's ends to match the round stroke cap.
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(50)),
                    color = progressTint,
                    trackColor = CourierColors.tonalSurface,
                    strokeCap = StrokeCap.Round,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The caption always comes last, after the optional bar, so the card's name sits at
            // the bottom of every card.
            Text(
                text = caption,
                fontSize = 11.sp,
                color = CourierColors.textHint,
            )
        }
    }
}
