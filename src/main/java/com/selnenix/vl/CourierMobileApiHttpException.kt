/*
 * Signals a failed HTTP call; the message joins the status code and response body.
 */
package com.selnenix.vl

import org.json.JSONObject

class CourierMobileApiHttpException(
    val code: Int,
    val responseBody: String,
    val rawBody: String? = null,
    val responseJson: JSONObject? = null,
) : IllegalStateException("HTTP $code: $responseBody")
