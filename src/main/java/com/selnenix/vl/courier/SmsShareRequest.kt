/*
 * Pairs a phone number with message text for an SMS share, visible only inside this module.
 */
package com.selnenix.vl.courier

internal data class SmsShareRequest(
    val phone: String,
    val text: String,
)
