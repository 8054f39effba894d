/*
 * Holds the result of parsing clipboard text for a free courier call: a status, warnings, optional
 * recipient, address, comment and schedule fields, and an optional recipient lookup.
 */
package com.selnenix.vl

data class FoodSellerFreeCourierClipboardParseDto(
    val parserStatus: String,
    val parserWarnings: List<String>,
    val recipientPhone: String?,
    val recipientName: String?,
    val deliveryAddress: String?,
    val customerComment: String?,
    val orderComment: String?,
    val scheduledForIso: String?,
    val appendParsedOrderToComment: Boolean,
    val recipientLookup: FoodSellerCourierRecipientDto?
)
