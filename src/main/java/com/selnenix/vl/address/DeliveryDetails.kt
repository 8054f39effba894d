/*
 * Turns a free-form address type into either an apartment or a private house, then uses that
 * choice when saving and checking delivery details. Both forSave and errors pass the type through
 * addressType. For a house, the apartment, entrance and floor are cleared on save and are never
 * reported as missing.
 */
package com.selnenix.vl.address

object DeliveryDetails {
    const val APARTMENT = "apartment"
    const val PRIVATE_HOUSE = "private_house"

    /**
     * Null or any unknown value falls back to APARTMENT.
     */
    fun addressType(value: String?): String =
        if (value == PRIVATE_HOUSE) PRIVATE_HOUSE else APARTMENT

    fun forSave(
        type: String?,
        apartment: String,
        entrance: String,
        floor: String,
        intercom: String,
        comment: String,
    ): DeliveryDetailsValue {
        val normalized = addressType(type)
        val isHouse = normalized == PRIVATE_HOUSE
        return DeliveryDetailsValue(
            type = normalized,
            apartment = if (isHouse) "" else apartment.trim(),
            entrance = if (isHouse) "" else entrance.trim(),
            floor = if (isHouse) "" else floor.trim(),
            intercom = intercom.trim(),
            comment = comment.trim(),
        )
    }

    fun errors(
        type: String?,
        apartment: String,
        entrance: String,
        floor: String,
    ): Map<DeliveryDetailField, String> {
        if (addressType(type) == PRIVATE_HOUSE) return emptyMap()
        return listOf(
            Triple(DeliveryDetailField.Apartment, apartment, "Укажите квартиру"),
            Triple(DeliveryDetailField.Entrance, entrance, "Укажите подъезд"),
            Triple(DeliveryDetailField.Floor, floor, "Укажите этаж"),
        ).filter { it.second.trim().isEmpty() }.associate { it.first to it.third }
    }

    // Without delivery to the door only the entrance is required.
    fun freeCallErrors(
        type: String?,
        apartment: String,
        entrance: String,
        floor: String,
        toDoor: Boolean,
    ): Map<DeliveryDetailField, String> {
        val all = errors(type, apartment, entrance, floor)
        return if (toDoor) all else all.filterKeys { it == DeliveryDetailField.Entrance }
    }
}
