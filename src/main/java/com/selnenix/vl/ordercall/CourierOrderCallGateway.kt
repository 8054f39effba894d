/*
 * Adapts the courier mobile API to OrderCallGateway. Each of the three calls passes straight
 * through. Any CourierMobileApiHttpException it throws is rethrown as an OrderCallHttpError, built
 * from the status code and the JSON error body, so callers handle a single error type.
 */
package com.selnenix.vl.ordercall

import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.CourierMobileApiHttpException
import com.selnenix.vl.OrderCallOptionsDto
import com.selnenix.vl.OrderCallRef
import com.selnenix.vl.OrderCallSessionDto

internal object CourierOrderCallGateway : OrderCallGateway {
    override fun options(ref: OrderCallRef): OrderCallOptionsDto = mapped { CourierMobileApi.fetchOrderCallOptions(ref) }

    override fun start(
        ref: OrderCallRef,
        target: String,
        idempotencyKey: String,
    ): OrderCallSessionDto = mapped { CourierMobileApi.startOrderCall(ref, target, idempotencyKey) }

    override fun session(sessionId: String): OrderCallSessionDto =
        mapped { CourierMobileApi.fetchOrderCallSession(sessionId) }

    // Converts HTTP failures of the courier API into OrderCallHttpError.
    private inline fun <T> mapped(block: () -> T): T = try {
        block()
    } catch (error: CourierMobileApiHttpException) {
        val json = error.responseJson
        // Only codes with the ORDER_CALL_ prefix count as app codes; any other value, or a missing
        // field (optString then gives an empty string), leaves appCode null.
        val appCode = json?.optString("code")?.trim()?.takeIf { it.startsWith("ORDER_CALL_") }
        val reason = json?.optString("reason_code")?.trim()?.takeIf { it.isNotBlank() }
        throw OrderCallHttpError(
            code = error.code,
            reasonCode = reason,
            retryAfterSeconds = json?.optInt("retry_after_seconds", 0) ?: 0,
            appCode = appCode,
            structured = json != null && error.code > 0 && json.optInt("statusCode", -1) == error.code,
        )
    }
}
