/*
 * Holds a recipient's name and phone number as plain strings.
 */
package com.selnenix.vl.courier.create

data class ExternalRecipient(
    val name: String,
    val phone: String
)
