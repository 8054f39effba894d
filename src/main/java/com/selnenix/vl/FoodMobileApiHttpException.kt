/*
 * An exception carrying the HTTP status code and raw response body, with the message "HTTP code:
 * body".
 */
package com.selnenix.vl

class FoodMobileApiHttpException(
    val code: Int,
    val responseBody: String
) : IllegalStateException("HTTP $code: $responseBody")
