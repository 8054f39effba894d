/*
 * Carries the parsed fields of a failed order-call request and classifies the failure as a
 * definitive rejection or not.
 */
package com.selnenix.vl.ordercall

internal class OrderCallHttpError(
    val code: Int,
    val reasonCode: String? = null,
    val retryAfterSeconds: Int = 0,
    val appCode: String? = null,
    val structured: Boolean = false,
) : Exception("HTTP $code") {
    /**
     * An app code decides on its own, even against the HTTP status. Without one, only a structured
     * body with status 400, 401, 403 or 404 counts, so an unstructured 404 gives false.
     */
    val isDefinitiveRejection: Boolean
        get() = when {
            appCode != null -> appCode in DEFINITIVE_APP_CODES
            structured -> code in setOf(400, 401, 403, 404)
            else -> false
        }

    private companion object {
        val DEFINITIVE_APP_CODES = setOf(
            "ORDER_CALL_IDEMPOTENCY_KEY_REQUIRED",
            "ORDER_CALL_TARGET_INVALID",
            "ORDER_CALL_TARGET_NOT_ALLOWED",
            "ORDER_CALL_UNAVAILABLE",
            "ORDER_CALL_IDEMPOTENCY_KEY_REUSED",
            "ORDER_CALL_RATE_LIMITED",
            "ORDER_CALL_SERVICE_UNAVAILABLE",
            "ORDER_CALL_BUSY",
            "ORDER_CALL_RETRY",
        )
    }
}
