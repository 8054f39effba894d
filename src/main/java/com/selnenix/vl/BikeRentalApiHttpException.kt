package com.selnenix.vl

/** Ошибка HTTP от API: код ответа и тело. */
class BikeRentalApiHttpException(
    val code: Int,
    val responseBody: String,
) : IllegalStateException("HTTP $code: $responseBody")
