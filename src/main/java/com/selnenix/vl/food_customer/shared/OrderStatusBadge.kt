/*
 * Turns a raw order status string into badge colors or a status chip. Both functions normalize the
 * status the same way and sort it into the same four groups: in progress, completed, canceled or
 * failed delivery, and anything else. The groups are listed twice, so a new status must be added
 * to both whens.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.selnenix.vl.FoodCustomerOrderStatusUi
import java.util.Locale

@Composable
fun orderStatusColors(rawStatus: String): OrderStatusColors {
    val colorScheme = MaterialTheme.colorScheme
    // Trimming lets " Completed " match "completed", and Locale.ROOT keeps lowercasing the same
    // under device locales such as Turkish.
    return when (rawStatus.trim().lowercase(Locale.ROOT)) {
        "new", "accepted", "preparing", "ready", "handoff", "delivering" ->
            OrderStatusColors(
                colorScheme.primaryContainer,
                colorScheme.onPrimaryContainer,
            )
        "completed" ->
            OrderStatusColors(
                FoodColors.savingsBg,
                FoodColors.savingsText,
            )
        "canceled_by_customer", "canceled_by_seller", "canceled_by_admin", "delivery_failed" ->
            OrderStatusColors(
                FoodColors.statusClosedBg,
                FoodColors.statusClosed,
            )
        else ->
            OrderStatusColors(
                colorScheme.surfaceContainerHighest,
                colorScheme.onSurfaceVariant,
            )
    }
}

@Composable
fun OrderStatusBadge(
    rawStatus: String,
    modifier: Modifier = Modifier,
) {
    val normalized = rawStatus.trim().lowercase(Locale.ROOT)
    val tone =
        when (normalized) {
            "new", "accepted", "preparing", "ready", "handoff", "delivering" ->
                FoodStatusTone.Accent
            "completed" ->
                FoodStatusTone.Positive
            "canceled_by_customer", "canceled_by_seller", "canceled_by_admin", "delivery_failed" ->
                FoodStatusTone.Negative
            else ->
                FoodStatusTone.Neutral
        }
    // Only the tone uses the normalized value, and the label is looked up from the untouched
    // rawStatus.
    FoodStatusChip(
        text = FoodCustomerOrderStatusUi.label(LocalContext.current, rawStatus),
        modifier = modifier,
        tone = tone,
    )
}
