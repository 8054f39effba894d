/*
 * Holds delivery details after forSave has normalized and trimmed them.
 */
package com.selnenix.vl.address

data class DeliveryDetailsValue(
    val type: String,
    val apartment: String,
    val entrance: String,
    val floor: String,
    val intercom: String,
    val comment: String,
)
