package com.selnenix.vl.carpool

/**
 * Исключение с HTTP-кодом и телом ответа.
 */
class CarpoolApiHttpException(
    val code: Int,
    val responseBody: String
) : IllegalStateException("HTTP $code: $responseBody")
