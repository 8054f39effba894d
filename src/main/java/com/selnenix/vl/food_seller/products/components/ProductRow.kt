/*
 * Renders one product as a list row for a seller: a drag handle, a cropped thumbnail, a tappable
 * text column and an activity switch. The text column stacks the name, the current price with an
 * optional struck-through old price and discount badge, a payout line from the product's finance
 * preview, a cleaned description, and a payout that sellerPayout computes locally from the passed
 * finance rule. The row keeps no state of its own: the switch shows product.isActive and only
 * reports changes through onToggle, so the caller must pass an updated product for the switch to
 * move. Inactive products are drawn at reduced opacity.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.selnenix.vl.FoodSellerFinanceRuleDto
import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Composable
fun ProductRow(
    product: FoodSellerProductDto,
    rule: FoodSellerFinanceRuleDto?,
    disabled: Boolean,
    onTap: () -> Unit,
    onToggle: (Boolean) -> Unit,
    dragHandleModifier: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    // alpha comes last in the chain, so the dimming for inactive products covers every child,
    // including the thumbnail and the switch.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(StorefrontColors.screenBackground)
            .padding(10.dp)
            .alpha(if (product.isActive) 1.0f else 0.55f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller's dragHandleModifier goes only to the handle and is kept apart from the row
        // modifier, so anything attached through it stays off the rest of the row.
        DragHandleIcon(dragHandleModifier)
        Spacer(modifier = Modifier.size(6.dp))
        // The same drawable serves as placeholder, error and fallback, so a missing or failing
        // image URL still shows a tile.
        AsyncImage(
            model = NewsApi.resolveMediaUrl(product.imageUrl),
            contentDescription = null,
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            placeholder = painterResource(R.drawable.ic_tile_food),
            error = painterResource(R.drawable.ic_tile_food),
            fallback = painterResource(R.drawable.ic_tile_food),
            contentScale = ContentScale.Crop,
        )

        Spacer(modifier = Modifier.size(12.dp))

        // Only this column reacts to taps through onTap; the handle, thumbnail and switch lie
        // outside it. weight(1f) gives it the leftover width, so long names are cut with an
        // ellipsis instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f).clickable { onTap() }) {
            Text(
                text = product.name,
                color        = StorefrontColors.textPrimary,
                fontSize     = 15.sp,
                fontWeight   = FontWeight.Bold,
                overflow     = TextOverflow.Ellipsis,
                maxLines     = 2,
            )
            // Цена: базовая + старая цена (с зачёркиванием) + бейдж со скидкой, если задана.
            Row(
                modifier = Modifier.padding(top = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The price is an integer printed as is, followed by the ruble sign, with no
                // grouping or decimal formatting.
                Text(
                    text     = "${product.price} ₽",
                    color    = StorefrontColors.info,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                val oldPrice = product.oldPrice
                // The old price and badge appear only when an old price exists and is strictly
                // higher than the current one; an equal or lower old price adds nothing.
                if (oldPrice != null && oldPrice > product.price) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        text = "$oldPrice ₽",
                        color = StorefrontColors.textHint,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough,
                    )
                    Spacer(Modifier.size(6.dp))
                    // The discount is the share of the old price saved, rounded to the nearest
                    // whole percent: old 500 and current 400 give 100 / 500 * 100 = 20, shown as
                    // "-20%".
                    val percent = (((oldPrice - product.price).toDouble() / oldPrice) * 100).roundToInt()
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFFD1FAE5))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(
                            text = "-$percent%",
                            color = Color(0xFF027A48),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // Финансовый превью: для seller_net_target показываем желаемую выплату и расчёт,
            // для остальных режимов показываем расчётную выплату.
            product.financePreview?.let { preview ->
                val payoutLine = if (product.sellerPriceMode == "seller_net_target") {
                    // When the seller set no net target, the target falls back to the preview's
                    // computed payout, so both figures in the line come out equal.
                    val target = product.sellerNetTargetAmount ?: preview.sellerPayoutAmount
                    "Желаемая выплата $target ₽ · расчёт ${preview.sellerPayoutAmount} ₽"
                } else {
                    "Расчётная выплата ${preview.sellerPayoutAmount} ₽"
                }
                Text(
                    text       = payoutLine,
                    modifier   = Modifier.padding(top = 2.dp),
                    color      = StorefrontColors.statusOpen,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The description is trimmed and then dropped when it is blank or equals the literal
            // text "null" or "undefined" in any letter case, so such strings never reach the
            // screen.
            val desc = product.description?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) && !it.equals("undefined", ignoreCase = true) }
            if (!desc.isNullOrBlank()) {
                Text(
                    text     = desc,
                    modifier = Modifier.padding(top = 2.dp),
                    color    = StorefrontColors.textSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // This payout is computed on the device from rule and does not depend on the preview
            // line above; with a null rule it is null and the line is hidden, so the row can show
            // both lines, either one or neither.
            val revenue = sellerPayout(product, rule)
            if (revenue != null) {
                Text(
                    text       = "К выплате: $revenue ₽",
                    modifier   = Modifier.padding(top = 2.dp),
                    color      = StorefrontColors.statusOpen,
                    fontSize   = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(modifier = Modifier.size(8.dp))
        Switch(
            checked = product.isActive,
            onCheckedChange = { if (!disabled) onToggle(it) },
            enabled = !disabled,
            colors = SwitchDefaults.colors(checkedTrackColor = StorefrontColors.info),
        )
    }
}

/**
 * Works in whole currency units, with percentage rates given in hundredths of a percent, so (x +
 * 9999) / 10000 rounds each percentage part up. Example: price 999, commission 1250 with fixed 10
 * and minimum 50 gives ceil(124.875) = 125, plus 10 is 135, above 50, so commission is 135;
 * acquiring 250 with fixed 0 gives ceil(24.975) = 25; payout is 999 - 135 - 25 = 839.
 */
private fun sellerPayout(product: FoodSellerProductDto, rule: FoodSellerFinanceRuleDto?): Int? {
    val r = rule ?: return null
    // A negative price counts as zero.
    val price = product.price.coerceAtLeast(0)
    // The product is taken as Long, so a large price times the rate cannot overflow Int before the
    // division.
    val commissionPercent = ((price.toLong() * r.commissionPercentBps) + 9999L) / 10000L
    // Commission is the larger of the minimum and percent plus fixed, with each negative input
    // counted as zero.
    val commissionAmount = max(
        r.commissionMinAmount.coerceAtLeast(0),
        commissionPercent.toInt().coerceAtLeast(0) + r.commissionFixedAmount.coerceAtLeast(0),
    )
    val acquiringAmount = (((price.toLong() * r.acquiringPercentBps) + 9999L) / 10000L)
        .toInt()
        .coerceAtLeast(0) + r.acquiringFixedAmount.coerceAtLeast(0)
    // When the fees exceed the price, the payout is clamped to 0 rather than going negative.
    return (price - commissionAmount - acquiringAmount).coerceAtLeast(0)
}
