/*
 * Holds one user's profile as an immutable value: identity, verification flags, car, contact,
 * passport, registered address, delivery address, service city, permissions and token balance.
 * Every field has a default, so a partial profile can be built. Two derived properties turn these
 * fields into display strings. They are recomputed on each read, so a `copy` with changed fields
 * gives updated values.
 */
package com.selnenix.vl.auth

/**
 * A nullable Boolean with a null default keeps "unknown" apart from an explicit false.
 */
data class UserProfile(
    val id: Long? = null,
    val firstName: String = "",
    val lastName: String = "",
    val patronymic: String = "",
    val driverVerified: Boolean? = null,
    val passengerVerified: Boolean? = null,
    val carBrand: String? = null,
    val carModel: String? = null,
    val carPlate: String? = null,
    val phone: String = "",
    val phoneVerified: Boolean = false,
    val hasPassword: Boolean? = null,
    val email: String = "",
    val passportSeries: String = "",
    val passportNumber: String = "",
    val passportIssuer: String = "",
    val passportIssueDate: String = "",
    val passportCode: String = "",
    val region: String = "",
    val city: String = "",
    val street: String = "",
    val house: String = "",
    val flat: String = "",
    val deliveryAddress: String = "",
    val deliveryAddressFormatted: String = "",
    val deliveryAddressType: String = "apartment",
    val deliveryApartment: String = "",
    val deliveryEntrance: String = "",
    val deliveryFloor: String = "",
    val deliveryIntercom: String = "",
    val deliveryComment: String = "",
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,
    val deliveryZoneId: Int? = null,
    val deliveryZoneTitle: String? = null,
    val deliveryZoneStatus: String = "unconfirmed",
    val deliveryZoneSource: String? = null,
    val serviceCityId: Int = 0,
    val serviceCityName: String = "",
    val serviceCitySlug: String = "",
    val serviceCityTimezone: String = "",
    val allowOrganizations: Boolean = false,
    val allowKppRequest: Boolean = false,
    val allowPartnerAdmin: Boolean = false,
    val avatarUrl: String? = null,
    val tokens: Int = 0,
    val recentTokenOperations: List<String> = emptyList()
) {
    // Joins the names in last-first-patronymic order. Each part is trimmed and blanks are dropped,
    // so lastName "A", firstName " B " and an empty patronymic give "A B".
    val fullName: String
        get() = listOf(
            lastName,
            firstName,
            patronymic,
        )
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")

    val effectiveDeliveryAddress: String
        get() {
            // A private house ignores the preformatted address and is always rebuilt from parts
            val style = deliveryAddressFormatted.takeIf { deliveryAddressType != "private_house" }
            // A non-blank formatted address is returned as is, and the parts below are skipped.
            if (!style.isNullOrBlank()) {
                return style
            }

            val parts = mutableListOf<String>()
            deliveryAddress.trim().takeIf { it.isNotBlank() }?.let(parts::add)
            // For a private house, apartment, entrance and floor are left out, but intercom and
            // comment are still added.
            if (deliveryAddressType != "private_house") {
                deliveryApartment.trim().takeIf { it.isNotBlank() }?.let { parts.add("кв. $it") }
                deliveryEntrance.trim().takeIf { it.isNotBlank() }?.let { parts.add("подъезд $it") }
                deliveryFloor.trim().takeIf { it.isNotBlank() }?.let { parts.add("этаж $it") }
            }
            deliveryIntercom.trim().takeIf { it.isNotBlank() }?.let { parts.add("домофон $it") }
            deliveryComment.trim().takeIf { it.isNotBlank() }?.let { parts.add("Комментарий: $it") }

            // Parts are joined with ", " and cut to 500 characters, and the result is empty if
            // every part is blank. For example, address "Main 1" with apartment "5" gives "Main 1,
            // кв. 5".
            return parts.joinToString(", ").take(500)
        }
}
