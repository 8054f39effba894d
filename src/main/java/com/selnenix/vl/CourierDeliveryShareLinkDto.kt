/*
 * Immutable pair of two non-null strings, url and smsText.
 */
package com.selnenix.vl

data class CourierDeliveryShareLinkDto(val url: String, val smsText: String)
