/*
 * Holds an HTTP status code and response body; the exception message joins both.
 */
package com.selnenix.vl

class FoodSellerApiHttpException(
    val code: Int,
    val responseBody: String
) : IllegalStateException("HTTP $code: $responseBody")
