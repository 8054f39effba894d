/*
 * Renders a tappable home-screen card for the customer's current courier delivery from a
 * CourierRecipientCurrentRequestDto. A nearby flag derived from nearbyUntil switches the card to
 * the HomeC online colours and swaps the headline and subtitle. Otherwise the subtitle comes from
 * customerDeliveryStatus. Below the header, CustomerDeliveryProgress draws the same status, and a
 * footer joins the pickup point title and the courier's name when either is present. Tapping the
 * card calls onCardClick, and the optional round chat button calls onChatClick.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.CourierRecipientCurrentRequestDto
import com.selnenix.vl.courier.request_detail.CustomerDeliveryProgress
import com.selnenix.vl.courier.request_detail.customerDeliveryStatus
import com.selnenix.vl.courier.request_detail.rememberDeliveryUntil
import com.selnenix.vl.home.HomeC

@Composable
fun HomeDeliveryCard(
    delivery: CourierRecipientCurrentRequestDto,
    onCardClick: () -> Unit,
    onChatClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The one flag from nearbyUntil drives the background, both header texts and the subtitle
    // colour, so these always change together.
    val isNearby = rememberDeliveryUntil(delivery.nearbyUntil)

    val isDark = isSystemInDarkTheme()

    // The shadow is applied before the clip so it is drawn outside the rounded 20dp shape rather
    // than cut off by it. Dark theme uses zero elevation, which means no shadow at all.
    val cardModifier = modifier
        .fillMaxWidth()
        .shadow(
            elevation = if (isDark) 0.dp else 2.dp,
            shape = RoundedCornerShape(20.dp),
        )
        .clip(RoundedCornerShape(20.dp))

    val cardBackground =
        if (isNearby) HomeC.onlineBg else MaterialTheme.colorScheme.surface

    // The order is background, then clickable, then padding. The ripple stays inside the clipped
    // corners, and the whole card, padding included, responds to taps.
    Column(
        modifier = cardModifier
            .background(cardBackground)
            .clickable(onClick = onCardClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (isNearby) "Курьер совсем рядом!" else "Ваша доставка",
                    color = HomeC.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = if (isNearby) {
                        "Приготовьтесь встретить курьера"
                    } else {
                        // Only reached when not nearby. In the nearby case the fixed prompt
                        // replaces the mapped status text.
                        customerDeliveryStatus(delivery.status)
                    },
                    color = if (isNearby) HomeC.onOnlineBg else HomeC.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // The button appears only when chatAvailable is true. Its own clickable handles taps
            // on the circle, so they call onChatClick rather than onCardClick.
            if (delivery.chatAvailable) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(HomeC.onlineBg)
                        .clickable(onClick = onChatClick),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Filled.ChatBubble,
                        contentDescription = "Чат с курьером",
                        modifier = Modifier.size(20.dp),
                        tint = HomeC.onOnlineBg,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Drawn from the status alone, so it shows even while the nearby headline is active.
        CustomerDeliveryProgress(status = delivery.status)

        Spacer(Modifier.height(12.dp))

        // Second word of the courier's full name if there is one, otherwise the only word
        val courierFirstName = delivery.courierName?.trim()?.split("\\s+".toRegex())
            ?.filter { it.isNotBlank() }
            ?.let { parts -> if (parts.size >= 2) parts[1] else parts.firstOrNull() }

        // Blank pickup titles are dropped, and null parts vanish via listOfNotNull. For example, a
        // title "Point" and a courier name "A B" give "Point · Курьер B". A courier name of only
        // spaces trims to "" and splits to [""]. The filter empties that list, so firstOrNull
        // yields null and no courier part is added.
        val secondaryParts = listOfNotNull(
            delivery.pickupPointTitle?.takeIf { it.isNotBlank() },
            courierFirstName?.let { "Курьер $it" },
        )

        // With neither part present the list is empty, and the footer line is omitted entirely
        // instead of showing an empty Text.
        if (secondaryParts.isNotEmpty()) {
            Text(
                text = secondaryParts.joinToString(" · "),
                color = HomeC.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
