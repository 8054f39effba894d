/*
 * Turns any Throwable into a user-facing message string. HTTP exceptions are classified first by
 * status code and then by the lowercased response body. Other errors fall back to a network
 * message for IOException, or to the exception's own trimmed message.
 */
package com.selnenix.vl

import android.content.Context
import java.io.IOException

object CourierErrorUi {
    /**
     * Branch order matters: a 5xx with "timeout" in its body yields the server error, not the
     * network error. For example, a 400 whose body contains the 45-minute scheduling text yields
     * the schedule-adjusted message.
     */
    fun message(context: Context, error: Throwable): String {
        if (error is CourierMobileApiHttpException) {
            val body = error.responseBody.trim()
            val normalized = body.lowercase()
            return when {
                // A negative code is checked first, so it counts as a network failure whatever the
                // body says.
                error.code < 0 -> context.getString(R.string.courier_network_error)
                error.code == 401 -> context.getString(R.string.courier_auth_required)
                error.code == 403 -> {
                    // Matching runs on the lowercased body, so it ignores case, but the trimmed
                    // original-case body is what gets shown.
                    if (
                        normalized.contains("approved courier") ||
                        normalized.contains("blocked courier") ||
                        normalized.contains("profile")
                    ) {
                        body.ifBlank { context.getString(R.string.courier_access_denied) }
                    } else {
                        context.getString(R.string.courier_access_denied)
                    }
                }
                error.code >= 500 -> context.getString(R.string.courier_server_error)
                normalized.contains("scheduled_for must be at least 45 minutes from now") ->
                    context.getString(R.string.courier_create_request_schedule_adjusted)
                normalized.contains("failed to connect") ||
                    normalized.contains("timeout") ||
                    normalized.contains("timed out") ||
                    normalized.contains("unknown host") ||
                    normalized.contains("unable to resolve host") ||
                    normalized.contains("no address associated with hostname") ->
                    context.getString(R.string.courier_network_error)
                else -> body.ifBlank { context.getString(R.string.courier_network_error) }
            }
        }
        return when (error) {
            is IOException -> context.getString(R.string.courier_network_error)
            else -> error.message?.trim()?.takeIf { it.isNotBlank() } ?: context.getString(R.string.courier_network_error)
        }
    }
}
