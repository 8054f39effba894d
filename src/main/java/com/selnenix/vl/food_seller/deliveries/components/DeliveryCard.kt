/*
 * Renders one delivery as a tappable card. A colored strip on the left shows the status, followed
 * by the title, an optional 18+ badge and a status chip, then the address, timing, optional
 * dispatch and cash-handover hints, a price row, an optional payer line and an optional open-order
 * link. DeliveryCard reads a DeliveryItemUi and takes two callbacks: onClick for the whole card
 * and onOpenOrder for the link alone. StatusChip and PriceChip are private pieces it composes.
 * accentColor and chipColors map each DeliveryStatusKind to colors, so the strip and the chip dot
 * always share one accent per status. Each optional line appears only when its nullable field is
 * non-null.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.deliveries.DeliveryItemUi
import com.selnenix.vl.food_seller.deliveries.DeliveryStatusKind
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import com.selnenix.vl.ui.EnergyDrinks18PlusBadge

/**
 * Stateless card whose content is fully derived from item on each recomposition, so callers change
 * the card by passing a new DeliveryItemUi rather than mutating anything here.
 */
@Composable
fun DeliveryCard(
    item: DeliveryItemUi,
    onClick: () -> Unit,
    onOpenOrder: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape feeds the border, the clip and the Card itself, so the outline, the ripple bounds
    // and the container all share the same 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters: clip comes before clickable, so the press ripple stays inside the
    // rounded corners instead of spilling into a square.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .border(width = 1.dp, color = StorefrontColors.cardBorder, shape = shape)
            .clip(shape)
            .clickable(onClick = onClick),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = StorefrontColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // IntrinsicSize.Min gives the row a definite height equal to the text column's, which is
        // what lets the strip's fillMaxHeight stretch to the card's full height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top,
        ) {
            // The 5dp status strip uses the same accentColor as the dot in StatusChip.
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .fillMaxHeight()
                    .background(accentColor(item.statusKind)),
            )
            Column(modifier = Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title only the space left after the badge and chip take
                    // their natural width, so a long title is the part that ellipsizes.
                    Text(
                        text = item.title,
                        modifier = Modifier.weight(1f),
                        color = StorefrontColors.textSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The spacer sits inside the branch, so when there is no badge the chip is
                    // separated from the title by a single 8dp gap, not two.
                    if (item.containsEnergyDrinks18Plus) {
                        Spacer(Modifier.size(8.dp))
                        EnergyDrinks18PlusBadge()
                    }
                    Spacer(Modifier.size(8.dp))
                    StatusChip(item.statusLabel, item.statusKind)
                }
                // The address is the most prominent text and may wrap to two lines before it is
                // cut off with an ellipsis.
                Text(
                    text = item.addressText,
                    modifier = Modifier.padding(top = 8.dp),
                    color = StorefrontColors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // whenText takes the remaining width, which pushes the optional delivered
                    // label to the right edge of the row.
                    Text(
                        text = item.whenText,
                        modifier = Modifier.weight(1f),
                        color = StorefrontColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // When present, the delivered label uses statusOpen, the same color
                    // accentColor gives DONE.
                    item.deliveredAtLabel?.let { deliveredAt ->
                        Text(
                            text = deliveredAt,
                            color = StorefrontColors.statusOpen,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The icon's tint is Unspecified so the drawable keeps its own colors. A null
                // contentDescription marks the icon as decorative for accessibility.
                item.dispatchHint?.let { hint ->
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_quick_courier_call),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color.Unspecified,
                        )
                        Spacer(Modifier.size(4.dp))
                        Text(
                            text = hint,
                            color = StorefrontColors.textSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // The first padding adds space outside the colored box, and the padding after
                // background adds space inside it. Swapping them would change which gap gets the
                // tertiaryContainer fill.
                item.cashHandoverHint?.let { hint ->
                    Text(
                        text = hint,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.tertiaryContainer)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The divider separates the descriptive part of the card from the price and source
                // row below it.
                HorizontalDivider(
                    modifier = Modifier.padding(top = 12.dp),
                    color = StorefrontColors.cardBorder,
                )
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The price chip keeps its natural width. sourceLabel takes the leftover
                    // space, so the chevron stays pinned to the right end.
                    PriceChip(text = item.tokensText)
                    Spacer(Modifier.size(10.dp))
                    Text(
                        text = item.sourceLabel,
                        modifier = Modifier.weight(1f),
                        color = StorefrontColors.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Icon(
                        painter = painterResource(R.drawable.baseline_chevron_right_24),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = StorefrontColors.textHint,
                    )
                }
                item.payerText?.let { payer ->
                    Text(
                        text = payer,
                        modifier = Modifier.padding(top = 8.dp),
                        color = StorefrontColors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The link appears only for a positive orderId, so zero or a negative id hides it.
                // Its own clickable handles taps inside its bounds, so those taps call onOpenOrder
                // rather than the card's onClick.
                if (item.orderId > 0) {
                    // The vertical padding comes after clickable, so it enlarges the tappable and
                    // ripple area slightly beyond the text.
                    Text(
                        text = stringResource(R.string.food_seller_delivery_open_order),
                        modifier = Modifier
                            .padding(top = 12.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onOpenOrder)
                            .padding(vertical = 2.dp),
                        color = StorefrontColors.info,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Pill-shaped label preceded by a 7dp dot. The pill background and the text color come from
 * chipColors, while the dot uses accentColor.
 */
@Composable
private fun StatusChip(label: String, kind: DeliveryStatusKind) {
    // chipColors returns a Pair whose first value is the pill background and whose second value is
    // the label color.
    val (background, content) = chipColors(kind)
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(background)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(accentColor(kind)),
        )
        Spacer(Modifier.size(6.dp))
        Text(text = label, color = content, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * Shows tokensText followed by a crystal icon drawn in its own colors, on a background matching
 * the screen color so the chip looks inset within the card.
 */
@Composable
private fun PriceChip(text: String) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(StorefrontColors.screenBackground)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, color = StorefrontColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(4.dp))
        Icon(
            painter = painterResource(R.drawable.ic_crystal),
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * A when expression over the enum must be exhaustive, so adding a DeliveryStatusKind value stops
 * compilation until it gets a color here and in chipColors.
 */
private fun accentColor(kind: DeliveryStatusKind): Color = when (kind) {
    DeliveryStatusKind.NEUTRAL -> StorefrontColors.statusInactive
    DeliveryStatusKind.ACTIVE -> Color(0xFF1D4ED8)
    DeliveryStatusKind.DONE -> StorefrontColors.statusOpen
    DeliveryStatusKind.DANGER -> Color(0xFFB42318)
}

/**
 * For ACTIVE and DANGER, the background repeats the label's RGB with a low alpha byte (0x1F
 * instead of 0xFF), giving a faint tint of the same hue. DONE gets the same effect from statusOpen
 * at 0.14 alpha.
 */
private fun chipColors(kind: DeliveryStatusKind): Pair<Color, Color> = when (kind) {
    DeliveryStatusKind.NEUTRAL -> Color(0xFFEEF2F6) to Color(0xFF6B7280)
    DeliveryStatusKind.ACTIVE -> Color(0x1F1D4ED8) to Color(0xFF1D4ED8)
    DeliveryStatusKind.DONE -> StorefrontColors.statusOpen.copy(alpha = 0.14f) to Color(0xFF15803D)
    DeliveryStatusKind.DANGER -> Color(0x1FB42318) to Color(0xFFB42318)
}
