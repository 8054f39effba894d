/*
 * Turns courier-related status strings from four domains (profile, delivery request, offer and
 * verification) into localized labels and styles a TextView badge to match. Each label function
 * trims and lowercases the status, then picks a string resource, with a fallback for null or
 * unrecognized values. Each apply function passes the view's own context to its label function and
 * hands the text to one shared styler. The styler picks colors from the raw status alone, whatever
 * its domain, so "accepted" gets the same done style as a request or an offer.
 */
package com.selnenix.vl

import android.content.Context
import android.widget.TextView

object CourierStatusUi {
    /**
     * Null, blank or unrecognized values all fall through to the unknown label, because trimming a
     * blank string leaves "" and no branch matches it.
     */
    fun profileLabel(context: Context, status: String?): String = when (status?.trim()?.lowercase()) {
        "approved" -> context.getString(R.string.courier_profile_status_approved)
        "pending_review" -> context.getString(R.string.courier_profile_status_pending_review)
        "suspended" -> context.getString(R.string.courier_profile_status_suspended)
        "blocked" -> context.getString(R.string.courier_profile_status_blocked)
        "draft" -> context.getString(R.string.courier_profile_status_draft)
        else -> context.getString(R.string.courier_profile_status_unknown)
    }

    /**
     * Only the statuses listed here get a specific label. The three waiting_* statuses and "new"
     * are not listed in applyStyle, so they get the neutral style.
     */
    fun requestLabel(context: Context, status: String?): String = when (status?.trim()?.lowercase()) {
        "new" -> context.getString(R.string.courier_request_status_new)
        "broadcasted" -> context.getString(R.string.courier_request_status_broadcasted)
        "accepted" -> context.getString(R.string.courier_request_status_accepted)
        "to_pickup" -> context.getString(R.string.courier_request_status_to_pickup)
        "arrived_pickup" -> context.getString(R.string.courier_request_status_arrived_pickup)
        "picked_up" -> context.getString(R.string.courier_request_status_picked_up)
        "on_the_way" -> context.getString(R.string.courier_request_status_on_the_way)
        "delivered" -> context.getString(R.string.courier_request_status_delivered)
        "canceled" -> context.getString(R.string.courier_request_status_canceled)
        "waiting_seller_confirmation" -> context.getString(R.string.courier_request_status_waiting_seller_confirmation)
        "waiting_courier_transfer_confirmation" -> context.getString(R.string.courier_request_status_waiting_courier_transfer_confirmation)
        "waiting_scheduled_dispatch" -> context.getString(R.string.courier_request_status_waiting_scheduled_dispatch)
        else -> context.getString(R.string.courier_request_status_unknown)
    }

    /**
     * "accepted" here has the same key as a request status, so both get the done style.
     */
    fun offerLabel(context: Context, status: String?): String = when (status?.trim()?.lowercase()) {
        "sent" -> context.getString(R.string.courier_offer_status_sent)
        "viewed" -> context.getString(R.string.courier_offer_status_viewed)
        "accepted" -> context.getString(R.string.courier_offer_status_accepted)
        "declined" -> context.getString(R.string.courier_offer_status_declined)
        "taken_by_other" -> context.getString(R.string.courier_offer_status_taken_by_other)
        "expired" -> context.getString(R.string.courier_offer_status_expired)
        else -> context.getString(R.string.courier_offer_status_unknown)
    }

    /**
     * The fallback is the not-created label rather than an unknown one, so a null verification
     * status reads as no verification existing.
     */
    fun verificationLabel(context: Context, status: String?): String = when (status?.trim()?.lowercase()) {
        "draft" -> context.getString(R.string.courier_verification_status_draft)
        "pending_review" -> context.getString(R.string.courier_verification_status_pending_review)
        "approved" -> context.getString(R.string.courier_verification_status_approved)
        "rejected" -> context.getString(R.string.courier_verification_status_rejected)
        "needs_fix" -> context.getString(R.string.courier_verification_status_needs_fix)
        else -> context.getString(R.string.courier_verification_status_not_created)
    }

    /**
     * The label is resolved through view.context, so the text follows the locale of the view's
     * context.
     */
    fun applyProfileStyle(view: TextView, status: String?) {
        applyStyle(view, profileLabel(view.context, status), status)
    }

    fun applyRequestStyle(view: TextView, status: String?) {
        applyStyle(view, requestLabel(view.context, status), status)
    }

    fun applyOfferStyle(view: TextView, status: String?) {
        applyStyle(view, offerLabel(view.context, status), status)
    }

    fun applyVerificationStyle(view: TextView, status: String?) {
        applyStyle(view, verificationLabel(view.context, status), status)
    }

    /**
     * The view text is replaced on every call. Background and color come from one of five groups,
     * so statuses missing from every group, such as "draft", "new" or anything unrecognized, get
     * the neutral style.
     */
    private fun applyStyle(view: TextView, label: String, status: String?) {
        view.text = label
        // This repeats the label functions' normalization so that both steps agree. For example, "
        // Delivered " becomes "delivered" and gets the done style.
        when (status?.trim()?.lowercase()) {
            "approved", "delivered", "accepted" -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_done)
                // The literal is an opaque ARGB value too large for Int, so Kotlin types it as
                // Long. toInt() wraps it to the negative Int that setTextColor expects.
                view.setTextColor(0xFF166534.toInt())
            }
            "pending_review", "broadcasted", "sent", "viewed", "to_pickup", "arrived_pickup", "picked_up", "on_the_way" -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_active)
                view.setTextColor(0xFF1D4ED8.toInt())
            }
            "rejected", "blocked", "suspended", "canceled", "expired", "taken_by_other", "declined" -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_danger)
                view.setTextColor(0xFFB42318.toInt())
            }
            "needs_fix" -> {
                // "needs_fix" is the only status with its own group, and it uses the meta pill
                // background instead of an order-status one.
                view.setBackgroundResource(R.drawable.bg_food_meta_pill)
                view.setTextColor(0xFF92400E.toInt())
            }
            else -> {
                view.setBackgroundResource(R.drawable.bg_food_order_status_neutral)
                view.setTextColor(0xFF334155.toInt())
            }
        }
    }
}
