/*
 * Draws loading placeholders for a carpool ride feed: grey boxes laid out in the shape of a ride
 * card, each painted with a moving gradient. shimmerBrush builds the animated brush, ShimmerBox
 * paints one rounded block with it, CarpoolRideCardShimmer arranges those blocks into a single
 * card, and CarpoolFeedShimmer stacks several cards. Each block's size comes only from the
 * modifier its caller passes in.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun shimmerBrush(): Brush {
    // Each call makes its own infinite transition, so every ShimmerBox runs a separate animation
    // clock.
    val transition = rememberInfiniteTransition(label = "shimmer")
    val translate by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer_translate",
    )
    // The offsets are in pixels of the painted box, and y stays 0, so the gradient moves only
    // horizontally. Outside the band, the default clamp tile mode fills with the end colour.
    return Brush.linearGradient(
        colors = listOf(
            Color(0xFFE8ECF0),
            Color(0xFFF5F5F5),
            Color(0xFFE8ECF0),
        ),
        start = Offset(translate - 200f, 0f),
        end = Offset(translate + 200f, 0f),
    )
}

@Composable
private fun ShimmerBox(modifier: Modifier = Modifier) {
    // The background is added after the caller's modifier. Size and clip set by the caller
    // therefore shape where the gradient is drawn.
    Box(
        modifier = modifier
            .background(
                brush = shimmerBrush(),
                shape = RoundedCornerShape(6.dp),
            )
    )
}

@Composable
fun CarpoolRideCardShimmer(modifier: Modifier = Modifier) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CarpoolColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp).fillMaxWidth()) {
            // Time + badge row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ShimmerBox(
                    Modifier
                        .width(80.dp)
                        .height(22.dp),
                )
                // The weighted spacer takes the leftover width, which pushes the badge placeholder
                // to the right edge.
                Spacer(Modifier.weight(1f))
                ShimmerBox(
                    Modifier
                        .width(56.dp)
                        .height(18.dp),
                )
            }

            Spacer(Modifier.height(8.dp))

            // From row
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShimmerBox(Modifier.size(8.dp))
                Spacer(Modifier.width(8.dp))
                // The weight gives this bar whatever width is left after the 8 dp dot and the 8 dp
                // gap.
                ShimmerBox(
                    Modifier
                        .fillMaxWidth()
                        .height(13.dp)
                        .weight(1f),
                )
            }

            // Connector dots
            Row {
                // The 3 dp indent plus the 2 dp dot width centres the dots at 4 dp, under the
                // centre of the 8 dp marker above.
                Spacer(Modifier.width(3.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    modifier = Modifier.padding(vertical = 1.dp),
                ) {
                    // Three 2x3 dp dashes with 2 dp gaps fill the short vertical line between the
                    // from and to markers.
                    repeat(3) { ShimmerBox(Modifier.size(2.dp, 3.dp)) }
                }
            }

            // To row
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShimmerBox(Modifier.size(8.dp))
                Spacer(Modifier.width(8.dp))
                // The destination bar takes 70% of the row width, so the two location lines look
                // different in length.
                ShimmerBox(
                    Modifier
                        .fillMaxWidth(0.7f)
                        .height(13.dp),
                )
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = Color(0xFFEFEFF2))
            Spacer(Modifier.height(10.dp))

            // Author + CTA row
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clip comes before ShimmerBox's background in the chain, so the 22 dp block
                // is drawn as a circle.
                ShimmerBox(Modifier.size(22.dp).clip(CircleShape))
                Spacer(Modifier.width(6.dp))
                ShimmerBox(
                    Modifier
                        .width(70.dp)
                        .height(12.dp),
                )
                Spacer(Modifier.weight(1f))
                ShimmerBox(
                    Modifier
                        .width(80.dp)
                        .height(26.dp),
                )
            }
        }
    }
}

@Composable
fun CarpoolFeedShimmer(modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Four cards are shown. Each one fills the width and adds 8 dp of bottom padding, which
        // spaces the stack.
        repeat(4) { CarpoolRideCardShimmer() }
    }
}
