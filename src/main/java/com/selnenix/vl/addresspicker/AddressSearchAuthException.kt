/*
 * Thrown by address requests on HTTP 401 or 403.
 */
package com.selnenix.vl.addresspicker

class AddressSearchAuthException(code: Int) : IllegalStateException("HTTP $code")
