/*
 * Turns a failed customer food request into one user-facing string, mapping HTTP status and body
 * text, I/O failures and other errors to localized resources or raw text.
 */
package com.selnenix.vl

import android.content.Context
import java.io.IOException

object FoodCustomerErrorUi {
    fun message(
        context: Context,
        error: Throwable
    ): String {
        return when (error) {
            is FoodMobileApiHttpException -> {
                val body = error.responseBody.trim()
                // Lowercased copy makes the phrase match case-insensitive, while the trimmed
                // original body is what gets shown.
                val normalized = body.lowercase()
                // Branches run in order, so a 404 with body "Not found" passes every check and
                // returns "Not found" verbatim.
                when {
                    error.code == 400 && (
                        normalized.contains("storefront is closed") ||
                            normalized.contains("storefront_id is invalid")
                        ) -> context.getString(R.string.food_customer_dialog_closed_message)

                    error.code == 401 || error.code == 403 -> context.getString(R.string.food_customer_need_auth)
                    error.code >= 500 -> context.getString(R.string.food_customer_dialog_server_message)
                    body.isBlank() -> context.getString(R.string.food_customer_network_error)
                    else -> body
                }
            }

            is IOException -> context.getString(R.string.food_customer_dialog_network_message)
            else -> error.message?.trim().orEmpty().ifBlank {
                context.getString(R.string.food_customer_network_error)
            }
        }
    }
}
