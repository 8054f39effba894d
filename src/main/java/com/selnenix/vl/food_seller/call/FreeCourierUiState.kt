/*
 * Holds the full state of the courier-call screen. It covers context loaded from the server
 * (pickup point, tariffs, zones and courier load levels), the recipient and delivery-address form,
 * busy flags and per-zone quote results. Every derived value is a getter, so it is recomputed from
 * the current fields on each read and stays consistent across copy() calls. Quote maps keyed by
 * zone id feed selectedZonePriceTokens, which canSubmit then requires along with the form fields
 * and busy flags. User toggles such as door delivery and 18+ drinks only count when the matching
 * availability flag from the context is also set.
 */
package com.selnenix.vl.food_seller.call

import com.selnenix.vl.CourierZoneResolutionDto
import com.selnenix.vl.FoodSellerCourierLoadItemDto
import com.selnenix.vl.FoodSellerCourierZoneDto
import com.selnenix.vl.FoodSellerPickupWorkingHoursDto
import com.selnenix.vl.address.DeliveryDetailField
import com.selnenix.vl.address.DeliveryDetails
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.confirmedPickerPoint
import java.time.Instant

/**
 * Defaults describe the state before context arrives: isContextLoading starts true, courierType is
 * "foot", payment method is "paid", and selectedInstant is taken from the clock when the instance
 * is constructed.
 */
data class FreeCourierUiState(
    val isContextLoading: Boolean = true,
    val contextError: String? = null,
    val freeCallExactAddressRequired: Boolean = false,
    val freeCallAddressAutofillEnabled: Boolean = true,
    val freeCallManualZoneSelectionDisabled: Boolean = false,
    val mapConfirmed: Boolean = false,
    val mapSelection: ConfirmedPickerPoint? = null,
    val pickupPointTitle: String = "",
    val pickupPointAddress: String = "",
    val pickupPointLat: Double? = null,
    val pickupPointLng: Double? = null,
    val pickupPointServiceCityId: Int? = null,
    val organizationTokens: Int = 0,
    val serviceCityTimezone: String = "Europe/Moscow",
    val minLeadMinutes: Int = 45,
    val pickupWorkingHours: List<FoodSellerPickupWorkingHoursDto> = emptyList(),
    val pickupWorkingHoursLabel: String? = null,
    val courierWaitFreeMinutes: Int = 10,
    val courierWaitPaidEnabled: Boolean = false,
    val courierWaitPaidTokensPerMinute: Int = 0,
    val currentBasePriceTokens: Int? = null,
    val doorDeliveryAvailable: Boolean = false,
    val doorDeliverySurchargeTokens: Int = 0,
    val customerPaymentCollectionAvailable: Boolean = false,
    val energyDrinks18PlusAvailable: Boolean = false,
    val zones: List<FoodSellerCourierZoneDto> = emptyList(),
    val courierLoadEnabled: Boolean = false,
    val courierLoadFoot: FoodSellerCourierLoadItemDto =
        FoodSellerCourierLoadItemDto(15, "high"),
    val courierLoadBike: FoodSellerCourierLoadItemDto =
        FoodSellerCourierLoadItemDto(15, "high"),
    val courierLoadCar: FoodSellerCourierLoadItemDto =
        FoodSellerCourierLoadItemDto(15, "high"),
    val clipboardParserEnabled: Boolean = false,
    val phone: String = "",
    val name: String = "",
    val address: String = "",
    val deliveryAddressType: String = "apartment",
    val detailsValidationAttempt: Int = 0,
    val deliveryApartment: String = "",
    val deliveryEntrance: String = "",
    val deliveryFloor: String = "",
    val deliveryIntercom: String = "",
    val deliveryComment: String = "",
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,
    val coordinateAddressSnapshot: String = "",
    val addressEditedAfterCoordinates: Boolean = false,
    val selectedZoneId: Int? = null,
    val selectedInstant: Instant = Instant.now(),
    val courierType: String = "foot",
    val comment: String = "",
    val deliveryToDoor: Boolean = false,
    val containsEnergyDrinks18Plus: Boolean = false,
    val customerPaymentMethod: String = "paid",
    val customerPaymentAmount: String = "",
    val customerPaymentAmountError: String? = null,
    val isLookupBusy: Boolean = false,
    val isClipboardBusy: Boolean = false,
    val isSubmitBusy: Boolean = false,
    val isResolvingCoords: Boolean = false,
    val isZoneQuoteLoading: Boolean = false,
    val showConfirmDialog: Boolean = false,
    val recipientChecked: Boolean = false,
    val clipboardChecked: Boolean = false,
    val clipboardCoordKind: ClipboardCoordKind = ClipboardCoordKind.NONE,
    val zonePriceMap: Map<Int, Int> = emptyMap(),
    val zoneErrorMap: Map<Int, Boolean> = emptyMap(),
    val zoneBasePriceTokens: Int? = null,
    val zoneAddressFit: Map<Int, String> = emptyMap(),
    val zonePreviewErrors: Map<Int, String> = emptyMap(),
    val zoneResolution: CourierZoneResolutionDto? = null,
    val phoneError: String? = null,
    val nameError: String? = null,
    val addressError: String? = null,
    val zoneError: String? = null,
    val lastLookupPhone: String = "",
    val lastAutofilledName: String = "",
    val lastAutofilledAddress: String = "",
) {
    // Prefers the map selection when it matches the point restored from the address and coordinates.
    val pickerPoint: ConfirmedPickerPoint?
        get() = confirmedPickerPoint(
            address,
            deliveryLat,
            deliveryLng,
            addressEditedAfterCoordinates,
        )?.let { point ->
            mapSelection?.takeIf {
                // All three values must match exactly, with lat and lng compared as Doubles.
                // Otherwise the restored point wins. When confirmedPickerPoint returns null, the
                // map selection is ignored as well.
                it.address == point.address &&
                    it.lat == point.lat &&
                    it.lng == point.lng
            } ?: point
        }
    // isZoneQuoteLoading is not included here, so canSubmit checks it separately.
    val isBusy: Boolean
        get() = isLookupBusy || isClipboardBusy || isSubmitBusy || isResolvingCoords
    // Null when no zone is chosen, or when the chosen id is missing from zones, for example after
    // the zone list is replaced.
    val selectedZone: FoodSellerCourierZoneDto?
        get() = zones.firstOrNull { it.id == selectedZoneId }
    // Both coordinates are needed, so a latitude without a longitude counts as having no
    // coordinates.
    val hasDeliveryCoordinates: Boolean
        get() = deliveryLat != null && deliveryLng != null
    val effectiveDeliveryToDoor: Boolean
        get() = doorDeliveryAvailable && deliveryToDoor
    // The zone is picked automatically once coordinates exist, or in every case when the context
    // disables manual selection.
    val automaticZone: Boolean
        get() = hasDeliveryCoordinates || freeCallManualZoneSelectionDisabled
    // Passes the effective door flag, so the apartment and floor rules follow door-delivery
    // availability and not only the user's toggle.
    val deliveryDetailErrors: Map<DeliveryDetailField, String>
        get() =
            DeliveryDetails.freeCallErrors(
                deliveryAddressType,
                deliveryApartment,
                deliveryEntrance,
                deliveryFloor,
                effectiveDeliveryToDoor,
            )
    val effectiveEnergyDrinks18Plus: Boolean
        get() = energyDrinks18PlusAvailable && containsEnergyDrinks18Plus
    val courierAddressSummary: String
        get() {
            val details = DeliveryDetails.forSave(
                deliveryAddressType,
                deliveryApartment,
                deliveryEntrance,
                deliveryFloor,
                deliveryIntercom,
                deliveryComment,
            )
            // Apartment and floor are only added with effective door delivery, while entrance,
            // intercom and comment are added whenever they are non-blank. For example, address
            // "Lenina 5" with entrance "2" and intercom "12" and no door delivery gives "Lenina 5,
            // подъезд 2, домофон 12".
            return listOfNotNull(
                address.trim(),
                details.apartment
                    .takeIf { effectiveDeliveryToDoor && it.isNotBlank() }
                    ?.let { "кв. $it" },
                details.entrance.takeIf { it.isNotBlank() }?.let { "подъезд $it" },
                details.floor
                    .takeIf { effectiveDeliveryToDoor && it.isNotBlank() }
                    ?.let { "этаж $it" },
                details.intercom.takeIf { it.isNotBlank() }?.let { "домофон $it" },
                details.comment.takeIf { it.isNotBlank() }?.let { "Комментарий: $it" },
            ).joinToString(", ")
        }
    // Several spellings map to each vehicle. Any other value, including "foot", falls back to the
    // foot load.
    val selectedCourierLoad: FoodSellerCourierLoadItemDto
        get() = when (courierType) {
            "bicycle", "bike", "velo" -> courierLoadBike
            "car", "auto" -> courierLoadCar
            else -> courierLoadFoot
        }
    // An exact-address requirement needs a confirmed map point, and disabled manual zone selection
    // needs coordinates. For any payment method other than "paid", the amount must parse as
    // strictly positive, with a comma accepted as the decimal separator. So "150,5" passes, while
    // "0", "" and "abc" fail.
    val canSubmit: Boolean
        get() =
            (!freeCallExactAddressRequired || mapConfirmed) &&
                (!freeCallManualZoneSelectionDisabled || hasDeliveryCoordinates) &&
                selectedZonePriceTokens != null &&
                !isZoneQuoteLoading &&
                !isBusy &&
                recipientChecked &&
                phone.isNotBlank() &&
                name.isNotBlank() &&
                address.isNotBlank() &&
                selectedZone != null &&
                (customerPaymentMethod == "paid" ||
                    customerPaymentAmount
                        .replace(',', '.')
                        .toBigDecimalOrNull()
                        ?.let { it.signum() == 1 } == true)
    // Backs canSubmit's price check, so a null here blocks submission.
    val selectedZonePriceTokens: Int?
        get() {
            val zoneId = selectedZoneId ?: return null
            return when {
                // Hides the price while quotes are loading or when this zone's quote failed, so an
                // old value is not shown. Otherwise it returns the zone's entry in zonePriceMap,
                // which is null if no price was stored.
                isZoneQuoteLoading || zoneErrorMap[zoneId] == true -> null
                else -> zonePriceMap[zoneId]
            }
        }
    // True only when both base prices are known and differ, for example 120 now against 150 for
    // the selected time. If either price is unknown, the result is false.
    val scheduledTariffDiffersFromNow: Boolean
        get() = currentBasePriceTokens != null &&
            zoneBasePriceTokens != null &&
            currentBasePriceTokens != zoneBasePriceTokens
}
