/*
 * Turns a raw delivery-status string into the text and the color pair used to show it. Both
 * functions first trim and lowercase the input, so the same raw value always lands on the same
 * branch in each. label needs a Context to resolve string resources; colors is composable because
 * it reads MaterialTheme.colorScheme.
 */
package com.selnenix.vl.food_customer.shared

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.selnenix.vl.R

/**
 * Stateless, so both functions can be called freely from any screen.
 */
object FoodDeliveryStatusUi {

    /**
     * Example: " Picked_Up " trims and lowercases to "picked_up" and resolves that status's string
     * in the current locale. Any other non-blank value gets the generic unknown string.
     */
    fun label(context: Context, raw: String?): String =
        when (raw?.trim()?.lowercase()) {
            // Null and whitespace-only input (which trims to "") show a plain dash instead of a
            // resource string.
            null -> "-"
            "" -> "-"
            "searching_courier" -> context.getString(R.string.food_customer_delivery_status_searching_courier)
            "courier_assigned" -> context.getString(R.string.food_customer_delivery_status_courier_assigned)
            "courier_to_pickup" -> context.getString(R.string.food_customer_delivery_status_courier_to_pickup)
            "courier_at_pickup" -> context.getString(R.string.food_customer_delivery_status_courier_at_pickup)
            "picked_up" -> context.getString(R.string.food_customer_delivery_status_picked_up)
            "on_the_way" -> context.getString(R.string.food_customer_delivery_status_on_the_way)
            "delivered" -> context.getString(R.string.food_customer_delivery_status_delivered)
            "delivery_failed" -> context.getString(R.string.food_customer_delivery_status_delivery_failed)
            "awaiting_seller_confirmation" -> context.getString(R.string.food_customer_delivery_status_awaiting_seller_confirmation)
            "dispatch_created" -> context.getString(R.string.food_customer_delivery_status_dispatch_created)
            "dispatch_queued" -> context.getString(R.string.food_customer_delivery_status_dispatch_queued)
            "dispatch_creating" -> context.getString(R.string.food_customer_delivery_status_dispatch_creating)
            "dispatch_failed_timeout" -> context.getString(R.string.food_customer_delivery_status_dispatch_failed_timeout)
            "dispatch_failed" -> context.getString(R.string.food_customer_delivery_status_dispatch_failed)
            "pending_dispatch" -> context.getString(R.string.food_customer_delivery_status_pending_dispatch)
            else -> context.getString(R.string.food_customer_delivery_status_unknown)
        }

    /**
     * Must run inside composition, and under FoodCustomerTheme, for the food palette to apply.
     */
    @Composable
    fun colors(raw: String?): OrderStatusColors {
        val cs = MaterialTheme.colorScheme
        return when (raw?.trim()?.lowercase()) {
            // Blank or missing status gets a muted neutral pair. Example: "DELIVERY_FAILED"
            // lowercases into the failure branch, while unknown and in-progress values all fall to
            // the primary-container pair.
            null, "" -> OrderStatusColors(
                background = cs.surfaceContainerHighest,
                text = cs.onSurfaceVariant,
            )
            "delivered", "dispatch_created" -> OrderStatusColors(FoodColors.savingsBg, FoodColors.savingsText)
            "dispatch_failed", "dispatch_failed_timeout", "delivery_failed" ->
                OrderStatusColors(FoodColors.statusClosedBg, FoodColors.statusClosed)
            else -> OrderStatusColors(cs.primaryContainer, cs.onPrimaryContainer)
        }
    }
}
