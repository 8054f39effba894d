/*
 * Draws one tappable summary card for a food storefront from a FoodStorefrontDto. StorefrontCard
 * derives the delivery and pickup chips and checks whether any payment methods exist, then stacks
 * the logo, title block and chevron over a status line. A divider and footer of chips and payment
 * icons follow only when there is something to put in them. The status line shows an ETA while the
 * storefront is open and next-opening text from FoodStorefrontUi while it is closed. The payment
 * row draws every method from a fixed list and highlights those the storefront accepts.
 */
package com.selnenix.vl.food_customer.storefronts.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DeliveryDining
import androidx.compose.material.icons.outlined.Diamond
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.FoodStorefrontDto
import com.selnenix.vl.FoodStorefrontUi
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.OpenStatusDot

/**
 * The whole Surface is clickable, so a tap anywhere on the card, including the logo and footer,
 * calls onClick.
 */
@Composable
fun StorefrontCard(
    storefront: FoodStorefrontDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isOpen = storefront.isCurrentlyOpen
    // Computed once and used twice: in the footer visibility check and when the chips are emitted.
    val capabilities = storefrontCapabilities(storefront)
    val hasPaymentMethods = storefront.availablePaymentMethods.isNotEmpty()

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = FoodColors.cardBg,
        border = BorderStroke(1.dp, FoodColors.cardBorder),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
        ) {
            // ── Logo + title + description + chevron ──────────────────────────
            Row(verticalAlignment = Alignment.Top) {
                StorefrontLogo(storefront)
                Spacer(Modifier.width(12.dp))
                // The weight gives this column whatever width is left after the 56dp logo, the
                // spacers and the 18dp chevron. Long titles therefore ellipsize instead of pushing
                // the chevron off the card.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = storefront.title,
                        style = MaterialTheme.typography.titleSmall,
                        color = FoodColors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null or blank description skips both the Text and its 2dp spacer, so no
                    // empty gap is left under the title.
                    storefront.description?.takeIf { it.isNotBlank() }?.let { desc ->
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = desc,
                            style = MaterialTheme.typography.bodySmall,
                            color = FoodColors.textSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                // The chevron is decorative, so it has no content description. The click action
                // belongs to the surrounding Surface.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .size(18.dp),
                    tint = FoodColors.textHint,
                )
            }

            Spacer(Modifier.height(10.dp))

            StorefrontStatusLine(storefront, isOpen)

            // The divider and footer appear only if there is at least one chip or one payment
            // method. A storefront with no delivery, no pickup and an empty method list ends at
            // the status line.
            if (capabilities.isNotEmpty() || hasPaymentMethods) {
                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = FoodColors.cardBorder, thickness = 1.dp)
                Spacer(Modifier.height(10.dp))

                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each Pair is destructured into its label and icon, in the order
                    // storefrontCapabilities built them.
                    capabilities.forEach { (label, icon) ->
                        StorefrontCapabilityItem(label = label, icon = icon)
                    }
                    // The payment icons are a single Row inside the FlowRow. They wrap to a new
                    // line as one item, after the capability chips.
                    if (hasPaymentMethods) {
                        PaymentMethodsRow(methods = storefront.availablePaymentMethods)
                    }
                }
            }
        }
    }
}

/**
 * The result holds delivery first, then pickup. It is empty when neither flag is set, and that
 * empty list is what hides the chips.
 */
private fun storefrontCapabilities(storefront: FoodStorefrontDto): List<Pair<String, ImageVector>> =
    buildList {
        if (storefront.supportsDelivery) add("Доставка" to Icons.Outlined.DeliveryDining)
        if (storefront.supportsPickup) add("Самовывоз" to Icons.Outlined.Storefront)
    }

@Composable
private fun StorefrontLogo(dto: FoodStorefrontDto) {
    Surface(
        modifier = Modifier.size(56.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        // The same drawable is shown while the image loads, when loading fails and when the
        // resolved model is null. The 56dp tile is never left empty.
        AsyncImage(
            model = NewsApi.resolveMediaUrl(dto.logoUrl),
            contentDescription = dto.title,
            modifier = Modifier.size(56.dp),
            placeholder = painterResource(R.drawable.ic_tile_food),
            error = painterResource(R.drawable.ic_tile_food),
            fallback = painterResource(R.drawable.ic_tile_food),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun StorefrontStatusLine(
    dto: FoodStorefrontDto,
    isOpen: Boolean,
) {
    // Either branch may produce null or blank text. The check below then drops the separator and
    // the details entirely.
    val details = if (isOpen) preparationTimeText(dto) else FoodStorefrontUi.nextOpeningText(dto.workingHours)
    val statusWordColor = if (isOpen) FoodColors.statusOpenText else FoodColors.textPrimary

    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = statusWordColor, fontWeight = FontWeight.SemiBold)) {
            append(if (isOpen) "Открыто" else "Закрыто")
        }
        // For example, an open storefront with min 30 and max 40 reads "Открыто · 30–40 мин". A
        // closed one with no next-opening text reads just "Закрыто".
        if (!details.isNullOrBlank()) {
            withStyle(SpanStyle(color = FoodColors.textSecondary)) {
                append(" · ")
                append(details)
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        OpenStatusDot(isOpen)
        Spacer(Modifier.width(6.dp))
        Text(
            text = annotated,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** "30–40 мин" / "от 15 мин" / null if ETA is not set */
private fun preparationTimeText(storefront: FoodStorefrontDto): String? {
    val min = storefront.minEtaMinutes
    val max = storefront.maxEtaMinutes
    // Only min decides whether any text is produced. With min 0 and max 40 the result is null.
    // With min 15 and max 0 the result is "от 15 мин", because max is used only when both values
    // are positive.
    return when {
        min > 0 && max > 0 -> "$min–$max мин"
        min > 0 -> "от $min мин"
        else -> null
    }
}

/**
 * Each key is compared against the raw strings in availablePaymentMethods. The label becomes the
 * icon's accessibility description.
 */
private data class PaymentMethodVisual(
    val key: String,
    val label: String,
    val icon: ImageVector,
)

/**
 * This list fixes both the order and the set of icons. All five are always drawn, and a method
 * string from the storefront that matches no key here gets no icon.
 */
private val paymentMethodVisuals =
    listOf(
        PaymentMethodVisual(
            key = "online",
            label = "Онлайн-оплата картой",
            icon = Icons.Outlined.CreditCard,
        ),
        PaymentMethodVisual(
            key = "cash_courier",
            label = "Оплата наличными курьеру",
            icon = Icons.Outlined.Payments,
        ),
        PaymentMethodVisual(
            key = "card_courier",
            label = "Оплата картой курьеру",
            icon = Icons.Outlined.PointOfSale,
        ),
        PaymentMethodVisual(
            key = "online_transfer",
            label = "Онлайн-перевод",
            icon = Icons.Outlined.AccountBalance,
        ),
        PaymentMethodVisual(
            key = "wallet",
            label = "Оплата кристаллами",
            icon = Icons.Outlined.Diamond,
        ),
    )

@Composable
private fun PaymentMethodsRow(methods: List<String>) {
    val active = MaterialTheme.colorScheme.primary
    /**
     * Unsupported methods are tinted with the outline colour at 55% alpha, so they stay visible
     * but read as dimmed.
     */
    val inactive = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, with methods ["online", "wallet"] the first and last icons are tinted
        // primary on a 10% primary circle. The middle three are dimmed, and ", недоступно" is
        // appended to their descriptions.
        paymentMethodVisuals.forEach { visual ->
            val isSupported = visual.key in methods
            // The fixed 22dp circular box keeps every slot the same width, whether or not its icon
            // is supported.
            Box(
                modifier =
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (isSupported) active.copy(alpha = 0.10f) else Color.Transparent),
                contentAlignment = Alignment.Center,
            ) {
                // Supported icons are drawn 1dp larger than unsupported ones, which adds emphasis
                // along with the tint.
                Icon(
                    imageVector = visual.icon,
                    contentDescription = if (isSupported) visual.label else "${visual.label}, недоступно",
                    modifier = Modifier.size(if (isSupported) 14.dp else 13.dp),
                    tint = if (isSupported) active else inactive,
                )
            }
        }
    }
}

@Composable
private fun StorefrontCapabilityItem(label: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = FoodColors.textSecondary,
        )
        Spacer(Modifier.width(4.dp))
        // With maxLines 1 and softWrap off the label never breaks. If a chip does not fit, FlowRow
        // moves the whole chip to the next line.
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = FoodColors.textSecondary,
            maxLines = 1,
            softWrap = false,
        )
    }
}
