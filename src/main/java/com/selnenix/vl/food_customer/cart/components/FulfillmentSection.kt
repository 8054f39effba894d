/*
 * Renders the cart's fulfillment block from one FoodCustomerCartUiState.Content snapshot: the
 * pickup or delivery choice, the delivery address, quote problems, an optional door-delivery
 * add-on and a hint line. It keeps no state of its own. Every user action goes out through a
 * callback (onSelectMethod with "pickup" or "delivery", onEditAddress, onToggleDoorDelivery,
 * onRetryQuote), so nothing on screen changes until the caller passes in new content. The delivery
 * details are gated in order: first content.isDelivery, then whether both coordinates are present,
 * then a quote error versus an offered door add-on.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoorFront
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.R
import com.selnenix.vl.address.DeliveryAddressSummary
import com.selnenix.vl.food_customer.cart.FoodCustomerCartUiState
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.FoodOptionRow

@Composable
fun FulfillmentSection(
    content: FoodCustomerCartUiState.Content,
    onSelectMethod: (String) -> Unit,
    onEditAddress: () -> Unit,
    onToggleDoorDelivery: (Boolean) -> Unit,
    onRetryQuote: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Selectable rows appear only when both methods are supported. With a single method a
        // static, non-clickable row is shown instead. With neither, nothing is drawn here.
        // Selection is matched against the literal "pickup" and "delivery", the same strings
        // passed to onSelectMethod, so the state's fulfillmentMethod must use exactly these
        // values.
        when {
            content.supportsPickup && content.supportsDelivery -> {
                FoodOptionRow(
                    title = stringResourceCompat(R.string.food_customer_fulfillment_pickup),
                    selected = content.fulfillmentMethod == "pickup",
                    onClick = { onSelectMethod("pickup") },
                    leadingIcon = Icons.Filled.Storefront
                )
                FoodOptionRow(
                    title = stringResourceCompat(R.string.food_customer_fulfillment_delivery),
                    selected = content.fulfillmentMethod == "delivery",
                    onClick = { onSelectMethod("delivery") },
                    leadingIcon = Icons.Filled.TwoWheeler
                )
            }
            content.supportsDelivery -> {
                StaticFulfillmentRow(
                    text = stringResourceCompat(R.string.food_customer_fulfillment_delivery),
                    icon = Icons.Filled.TwoWheeler
                )
            }
            content.supportsPickup -> {
                StaticFulfillmentRow(
                    text = stringResourceCompat(R.string.food_customer_fulfillment_pickup),
                    icon = Icons.Filled.Storefront
                )
            }
        }
        // The address block follows content.isDelivery rather than supportsDelivery, so it appears
        // only when delivery is the active method.
        if (content.isDelivery) {
            Spacer(Modifier.height(6.dp))
            // The address from deliveryProfile wins. When it is absent, content.deliveryAddress is
            // used, and a null there becomes an empty string.
            DeliveryAddressSummary(
                address = content.deliveryProfile?.deliveryAddress ?: content.deliveryAddress.orEmpty(),
                hasCoordinates = content.deliveryLat != null && content.deliveryLng != null,
                onEdit = onEditAddress
            )
            // Both latitude and longitude must be non-null. A single missing coordinate takes the
            // same branch as having none.
            if (content.deliveryLat != null && content.deliveryLng != null) {
                // A quote counts as failed when the error message has any non-blank text or the
                // deliveryUnavailable flag is set. For example, a blank error with
                // deliveryUnavailable true still takes this branch and shows the fixed fallback
                // text below.
                val quoteError = !content.deliveryQuoteError.isNullOrBlank() ||
                    content.deliveryUnavailable
                if (quoteError) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = content.deliveryQuoteError?.takeIf { it.isNotBlank() } ?: "Доставка по этому адресу недоступна",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The retry button is shown only alongside a quote error. Re-requesting the
                    // quote is left entirely to onRetryQuote.
                    TextButton(onClick = onRetryQuote) {
                        RetryQuoteLabel()
                    }
                } else if (content.doorDeliveryOffered) {
                    Spacer(Modifier.height(2.dp))
                    // Door delivery is offered only when the quote has no error and
                    // doorDeliveryOffered is true, so a failed quote hides the add-on even if it
                    // was offered.
                    DoorDeliveryRow(
                        content = content,
                        onToggleDoorDelivery = onToggleDoorDelivery
                    )
                }
            } else {
                // Without coordinates no delivery quote can be requested
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Подтвердите адрес на карте",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The hint depends only on which methods are supported, not on the current selection. When
        // neither method is supported it is empty, and the blank check below skips it.
        val hint = when {
            content.supportsPickup && content.supportsDelivery ->
                stringResourceCompat(R.string.food_customer_fulfillment_hint_both)
            content.supportsPickup ->
                stringResourceCompat(R.string.food_customer_fulfillment_hint_pickup_only)
            content.supportsDelivery ->
                stringResourceCompat(R.string.food_customer_fulfillment_hint_delivery_only)
            else -> ""
        }
        if (hint.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(hint, color = FoodColors.textHint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun StaticFulfillmentRow(
    text: String,
    icon: ImageVector
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // The spacer keeps a 10 dp gap between the icon and the label, the same as in
        // DoorDeliveryRow, so the two kinds of row line up.
        Spacer(Modifier.size(10.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun DoorDeliveryRow(
    content: FoodCustomerCartUiState.Content,
    onToggleDoorDelivery: (Boolean) -> Unit
) {
    // The selected value is read once per composition. A click on the row sends its negation,
    // while the checkbox sends its own new value, and both go to the same callback.
    val selected = content.doorDeliverySelected
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggleDoorDelivery(!selected) }
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.DoorFront,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.size(10.dp))
        // The 1f weight lets the text column take the leftover width, which pushes the price label
        // and the checkbox to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Доставка до квартиры",
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "Курьер доставит заказ до двери квартиры",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(
            text = when {
                // A stale quote takes priority over the amount, so the surcharge is shown only
                // once deliveryQuoteFresh is true. A surcharge of zero or less is shown as free,
                // and for example 150 is shown as "+150 ₽".
                !content.deliveryQuoteFresh -> "Уточняем стоимость"
                content.doorDeliverySurcharge <= 0 -> "Бесплатно"
                else -> "+${content.doorDeliverySurcharge} ₽"
            },
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
        Checkbox(
            checked = selected,
            onCheckedChange = { onToggleDoorDelivery(it) }
        )
    }
}

/**
 * This is a thin composable wrapper that returns stringResource for the given id and is used for
 * every localized label in this section.
 */
@Composable
private fun stringResourceCompat(id: Int): String = stringResource(id)
