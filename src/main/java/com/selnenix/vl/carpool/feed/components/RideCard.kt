/*
 * Renders one ride in a feed as a clickable card, using Compose Material 3 and Coil. RideCard
 * takes labels that the caller has already formatted. From the ride object it reads only the two
 * city names and the driver-verified flag. It arranges everything as a gradient strip above a
 * two-column row. The smaller composables below it are used for the chips, the star rating and the
 * avatar. Each of them can also be used on its own with a caller-supplied modifier.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selnenix.vl.R
import com.selnenix.vl.carpool.CarpoolRideDto

/**
 * Callers pass text ready to display. Only the car and compensation labels are checked before
 * rendering. The other labels are shown exactly as given, even when empty.
 */
@Composable
fun RideCard(
    ride: CarpoolRideDto,
    timeLabel: String,
    seatsLabel: String,
    driverLabel: String,
    carLabel: String,
    ratingLabel: String,
    compensationLabel: String?,
    avatarUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Card's own onClick makes the whole surface clickable. The caller's modifier comes first
    // in the chain, and fillMaxWidth and the 8dp bottom padding are appended after it. That
    // padding separates cards when they are stacked in a list.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CarpoolColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A 4dp strip across the top, with a left-to-right gradient from rideAccent to
            // rideAccentEnd.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(CarpoolColors.rideAccent, CarpoolColors.rideAccentEnd)
                        )
                    ),
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives this column only the width left after the right-hand column and
                // the 10dp spacer are measured. A long route therefore ellipsizes instead of
                // pushing the rating and avatar off the card.
                Column(modifier = Modifier.weight(1f)) {
                    // The route is held to one line, so a long pair such as "A → B" built from
                    // lengthy city names is cut with an ellipsis.
                    Text(
                        text = "${ride.fromCity} → ${ride.toCity}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        color = CarpoolColors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        InfoChip(
                            text = "🕐 $timeLabel",
                            color = CarpoolColors.textSecondary,
                        )
                        Spacer(Modifier.width(6.dp))
                        InfoChip(
                            text = "🚗 $seatsLabel",
                            color = CarpoolColors.textSecondary,
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    Text(
                        text = driverLabel,
                        fontSize = 12.sp,
                        color = CarpoolColors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank car label, such as "" or spaces, drops the line entirely. No spacer
                    // comes before it, so no gap is left behind.
                    if (carLabel.isNotBlank()) {
                        Text(
                            text = carLabel,
                            fontSize = 11.sp,
                            color = CarpoolColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // isNullOrBlank treats null and whitespace the same way. It also smart-casts
                    // compensationLabel to String for the chip. The 4dp spacer sits inside the
                    // branch, so no gap appears when there is no chip.
                    if (!compensationLabel.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        CompensationChip(compensationLabel)
                    }
                }

                Spacer(Modifier.width(10.dp))

                // End alignment keeps the rating and the avatar flush against the card's right
                // edge, even when the rating text is narrower than the avatar.
                Column(horizontalAlignment = Alignment.End) {
                    StarRating(ratingLabel)
                    Spacer(Modifier.height(4.dp))
                    AvatarWithBadge(
                        url = avatarUrl,
                        verified = ride.driverVerified,
                    )
                }
            }
        }
    }
}

/**
 * A plain 12sp text whose colour the caller chooses. RideCard uses it twice, with the emoji
 * already prefixed to the text.
 */
@Composable
fun InfoChip(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = text,
        fontSize = 12.sp,
        color = color,
        modifier = modifier,
    )
}

/**
 * Modifier order matters here. Clipping first rounds the background, and padding applied after the
 * background puts the fill around the text. Moving the padding earlier would shrink the pill to
 * the text bounds.
 */
@Composable
fun CompensationChip(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF334155),
        modifier = modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFFE2E8F0))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * Prefixes the label with a star glyph. The label is not parsed or validated as a number.
 */
@Composable
fun StarRating(label: String, modifier: Modifier = Modifier) {
    Text(
        text = "★ $label",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = CarpoolColors.star,
        modifier = modifier,
    )
}

/**
 * sizeDp sets only the avatar diameter, which defaults to 48. The badge stays a fixed 14dp at
 * every size.
 */
@Composable
fun AvatarWithBadge(
    url: String?,
    verified: Boolean?,
    sizeDp: Int = 48,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        // The same drawable serves as both placeholder and error image, so a load in progress and
        // a failed load look identical. contentDescription is null, which leaves the image out of
        // accessibility descriptions. Crop fills the circle without distorting the picture.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(url)
                .crossfade(true)
                .placeholder(R.drawable.img_avatar_placeholder)
                .error(R.drawable.img_avatar_placeholder)
                .build(),
            contentDescription = null,
            modifier = Modifier
                .size(sizeDp.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        // verified is a nullable Boolean, so the check is against true. Both null and false hide
        // the badge.
        if (verified == true) {
            // The badge is declared after the image, so it draws on top. It is aligned to the
            // bottom-end corner of the Box, whose size follows the avatar.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(CarpoolColors.verified)
                    .align(Alignment.BottomEnd),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "✓",
                    fontSize = 8.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
