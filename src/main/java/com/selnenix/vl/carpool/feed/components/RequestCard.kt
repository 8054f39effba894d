/*
 * Renders one carpool request as a clickable card. A thin gradient strip runs across the top.
 * Below it, a left column holds the route, time, seats, passenger text and an optional
 * compensation chip, and a right column holds the rating and avatar. All display strings arrive
 * preformatted from the caller. The card reads only fromCity, toCity and passengerVerified from
 * the request itself.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.carpool.CarpoolRequestDto

/**
 * A null or blank compensationLabel hides the chip and its spacer, and avatarUrl is forwarded
 * unchanged, null included.
 */
@Composable
fun RequestCard(
    request: CarpoolRequestDto,
    timeLabel: String,
    seatsLabel: String,
    passengerLabel: String,
    ratingLabel: String,
    compensationLabel: String?,
    avatarUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, with full width and an 8dp bottom padding
    // appended, which spaces consecutive cards apart when they are stacked.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().padding(bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CarpoolColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
    ) {
        Column(Modifier.fillMaxWidth()) {
            // As the first child of the column, this 4dp box paints a left-to-right gradient
            // between the two request accent colors along the card's top edge.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(Brush.horizontalGradient(listOf(CarpoolColors.requestAccent, CarpoolColors.requestAccentEnd))),
            )
            // Top alignment keeps the rating level with the route line when the left column grows
            // taller than the right one.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
                // The weight lets the right column take its natural width first, and this column
                // fills whatever width remains.
                Column(Modifier.weight(1f)) {
                    // A long route is cut with an ellipsis on one line rather than wrapping.
                    Text(
                        "${request.fromCity} → ${request.toCity}",
                        color = CarpoolColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(5.dp))
                    // With maxLines 1 and no overflow argument, an overlong label is clipped
                    // rather than ellipsized.
                    Text(timeLabel, color = CarpoolColors.textSecondary, fontSize = 12.sp, maxLines = 1)
                    Spacer(Modifier.height(3.dp))
                    Text(seatsLabel, color = CarpoolColors.textSecondary, fontSize = 12.sp, maxLines = 1)
                    Spacer(Modifier.height(5.dp))
                    Text(
                        passengerLabel,
                        color = CarpoolColors.textPrimary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // isNullOrBlank smart-casts the label to a non-null String for the chip, so a
                    // value like "  " shows nothing.
                    if (!compensationLabel.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        CompensationChip(compensationLabel)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(horizontalAlignment = Alignment.End) {
                    StarRating(ratingLabel)
                    Spacer(Modifier.height(4.dp))
                    // The passenger's verified flag comes straight from the request, not from a
                    // caller label.
                    AvatarWithBadge(
                        avatarUrl,
                        request.passengerVerified,
                    )
                }
            }
        }
    }
}
