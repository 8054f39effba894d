/*
 * Turns courier request status and cancellation reason codes into display text, plus a
 * color-and-icon style for the request detail screen. Status labels are passed on to
 * CourierStatusUi. Styling and cancel reasons are worked out here: the code is trimmed and
 * lowercased, then matched against known values, with a fallback for anything not recognized.
 * Nothing is stored, so each call stands on its own.
 */
package com.selnenix.vl.courier.request_detail

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierColors

internal object CourierRequestStatusUi {

    /**
     * Passes the raw status through with no trimming or lowercasing, so whatever normalization or
     * fallback applies belongs to CourierStatusUi.requestLabel.
     */
    fun statusLabel(context: Context, status: String?): String = CourierStatusUi.requestLabel(context, status)

    @Composable
    fun visual(status: String?): StatusVisual =
        when (status?.trim()?.lowercase()) {
            "waiting_seller_confirmation",
            "waiting_scheduled_dispatch",
            "new",
            "transfer_pending",
            -> StatusVisual(
                accent = CourierColors.warning,
                container = CourierColors.warningContainer,
                onContainer = CourierColors.warningText,
                icon = Icons.Filled.HourglassTop,
            )
            "broadcasted" -> StatusVisual(
                accent = CourierColors.info,
                container = CourierColors.infoContainer,
                onContainer = CourierColors.infoText,
                icon = Icons.Filled.Search,
            )
            "accepted" -> StatusVisual(
                accent = CourierColors.success,
                container = CourierColors.successContainer,
                onContainer = CourierColors.successText,
                icon = Icons.Filled.CheckCircle,
            )
            "to_pickup" -> StatusVisual(
                accent = CourierColors.info,
                container = CourierColors.infoContainer,
                onContainer = CourierColors.infoText,
                icon = Icons.Filled.LocalShipping,
            )
            "arrived_pickup" -> StatusVisual(
                accent = CourierColors.warning,
                container = CourierColors.warningContainer,
                onContainer = CourierColors.warningText,
                icon = Icons.Filled.Storefront,
            )
            "picked_up", "on_the_way" -> StatusVisual(
                accent = CourierColors.transit,
                container = CourierColors.transitContainer,
                onContainer = CourierColors.transitText,
                icon = Icons.Filled.DeliveryDining,
            )
            "delivered" -> StatusVisual(
                accent = CourierColors.success,
                container = CourierColors.successContainer,
                onContainer = CourierColors.successText,
                icon = Icons.Filled.CheckCircle,
            )
            "canceled" -> StatusVisual(
                accent = CourierColors.error,
                container = CourierColors.errorContainer,
                onContainer = CourierColors.errorText,
                icon = Icons.Filled.Cancel,
            )
            else -> StatusVisual(
                accent = CourierColors.textSecondary,
                container = CourierColors.neutralContainer,
                onContainer = CourierColors.neutralText,
                icon = Icons.AutoMirrored.Filled.DirectionsBike,
            )
        }

    /**
     * Holds three colors and an icon, taken straight from CourierColors and the material icons.
     * Data-class equality makes "accepted" and "delivered" produce equal values, since both use
     * the same palette and icon.
     */
    data class StatusVisual(
        val accent: Color,
        val container: Color,
        val onContainer: Color,
        val icon: ImageVector,
    )

    /**
     * Returns null when there is nothing to show, a localized string for a recognized code, or
     * otherwise the trimmed code itself.
     */
    fun cancelReasonLabel(context: Context, reason: String?): String? {
        val code = reason?.trim().orEmpty()
        /**
         * The literal text "null" counts as missing too, in any case. For example, "  NULL " trims
         * to "NULL", matches ignoring case, and the function returns null.
         */
        if (code.isBlank() || code.equals("null", ignoreCase = true)) return null
        /**
         * Matching is done on a lowercased copy, but the fallback returns the trimmed code in its
         * original case. Free-text phrases with spaces are accepted next to snake_case codes. For
         * example, "Canceled By Courier" gives the by-courier string, while "Out_of_area" comes
         * back unchanged as "Out_of_area".
         */
        return when (code.lowercase()) {
            "matching_scenario_timeout",
            "broadcast_timeout",
            "matching_timeout_before_pickup",
            "no_courier_found",
            -> context.getString(R.string.courier_request_cancel_reason_no_courier)
            "customer_canceled",
            "canceled by customer",
            -> context.getString(R.string.courier_request_cancel_reason_by_customer)
            "courier_canceled",
            "canceled by courier",
            -> context.getString(R.string.courier_request_cancel_reason_by_courier)
            "seller_confirmation_timeout" ->
                context.getString(R.string.courier_request_cancel_reason_seller_timeout)
            // Unknown reasons are shown as they came in.
            else -> code
        }
    }
}
