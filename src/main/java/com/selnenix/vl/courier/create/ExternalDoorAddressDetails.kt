/*
 * Checks door-delivery details through DeliveryDetails and turns the fields it reports missing
 * into a Russian phrase for notices. Each property is recomputed on every read.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.address.DeliveryDetailField
import com.selnenix.vl.address.DeliveryDetails

data class ExternalDoorAddressDetails(
    val type: String = "apartment",
    val apartment: String = "",
    val entrance: String = "",
    val floor: String = "",
) {
    /**
     * Compares the result of DeliveryDetails.addressType, not the raw type string.
     */
    val privateHouse: Boolean
        get() = DeliveryDetails.addressType(type) == "private_house"

    /**
     * Sorted by DeliveryDetailField declaration order, so the label does not depend on the error
     * map's key order.
     */
    val missing: List<DeliveryDetailField>
        get() = DeliveryDetails.errors(type, apartment, entrance, floor).keys.sortedBy { it.ordinal }

    val complete: Boolean
        get() = missing.isEmpty()

    /**
     * Empty for a private house or complete details; otherwise each missing field becomes one
     * word, joined by ", ", so two missing fields give two comma-separated words.
     */
    val missingLabel: String
        get() = if (privateHouse || complete) {
            ""
        } else if (missing == listOf(DeliveryDetailField.Apartment)) {
            "квартиру"
        } else {
            missing.joinToString(", ") { field ->
                when (field) {
                    DeliveryDetailField.Apartment -> "квартиру"
                    DeliveryDetailField.Entrance -> "подъезд"
                    DeliveryDetailField.Floor -> "этаж"
                }
            }
        }
}
