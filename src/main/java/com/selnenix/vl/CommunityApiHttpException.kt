package com.selnenix.vl

/**
 * Ошибка HTTP ответа backend API с телом ответа.
 */
class CommunityApiHttpException(
    val code: Int,
    val responseBody: String,
) : IllegalStateException("HTTP $code: $responseBody")
