/*
 * Maps raw order status strings to a localized label and to a background and text colour on a
 * TextView. Both functions run the input through normalize first, so case and surrounding spaces
 * don't matter, and unrecognized or blank input gets the unknown label and neutral style. Both
 * when blocks list the same eleven statuses, so a new status must go into each.
 */
package com.selnenix.vl

import android.content.Context
import android.widget.TextView

object FoodCustomerOrderStatusUi {
    fun label(context: Context, rawStatus: String): String {
        // Example: "  Completed " normalizes to "completed" and returns the completed string
        // resource.
        return when (normalize(rawStatus)) {
            "new" -> context.getString(R.string.food_customer_status_new)
            "accepted" -> context.getString(R.string.food_customer_status_accepted)
            "preparing" -> context.getString(R.string.food_customer_status_preparing)
            "ready" -> context.getString(R.string.food_customer_status_ready)
            "delivering" -> context.getString(R.string.food_customer_status_delivering)
            "handoff" -> context.getString(R.string.food_customer_status_handoff)
            "completed" -> context.getString(R.string.food_customer_status_completed)
            "delivery_failed" -> context.getString(R.string.food_customer_status_delivery_failed)
            "canceled_by_customer" -> context.getString(R.string.food_customer_status_canceled_by_customer)
            "canceled_by_seller" -> context.getString(R.string.food_customer_status_canceled_by_seller)
            "canceled_by_admin" -> context.getString(R.string.food_customer_status_canceled_by_admin)
            else -> context.getString(R.string.food_customer_status_unknown)
        }
    }

    fun applyStyle(view: TextView, rawStatus: String) {
        // Statuses fall into active, done and failure styles; anything else gets the neutral
        // branch.
        when (normalize(rawStatus)) {
            "new",
            "accepted",
            "preparing",
            "ready",
            "delivering",
            "handoff" -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_active)
                // Hex literals are ARGB with full alpha; toInt keeps the bit pattern as the signed
                // colour int that setTextColor takes.
                view.setTextColor(0xFF1D4ED8.toInt())
            }

            "completed" -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_done)
                view.setTextColor(0xFF166534.toInt())
            }

            "delivery_failed",
            "canceled_by_customer",
            "canceled_by_seller",
            "canceled_by_admin" -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_danger)
                view.setTextColor(0xFFB42318.toInt())
            }

            else -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_neutral)
                view.setTextColor(0xFF334155.toInt())
            }
        }
    }

    /**
     * Whitespace-only input becomes "unknown", which matches no listed case and so reaches the
     * else branches.
     */
    private fun normalize(rawStatus: String): String =
        rawStatus.trim().lowercase().ifBlank { "unknown" }
}
