/*
 * A non-2xx answer of the portal's cabinet API (KppApplicationsApi): the status code and the raw body.
 */
package com.selnenix.vl

import java.io.IOException

class KppApiHttpException(val code: Int, val body: String) : IOException("HTTP $code")
