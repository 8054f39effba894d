package com.selnenix.vl

/** Ошибка HTTP: код ответа и его тело. */
internal class DirectoryApiHttpException(
    val code: Int,
    val responseBody: String,
) : IllegalStateException("HTTP $code: $responseBody")
