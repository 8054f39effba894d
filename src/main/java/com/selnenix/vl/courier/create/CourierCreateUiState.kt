/*
 * Holds the screen state for creating a courier order. It covers loading and availability of the
 * point, the chosen date and time, zones and the quoted price, recipient and address fields with
 * their validation errors, and which pickers or dialogs are open. Derived properties read the
 * address and coordinate fields to decide whether a map point exists, whether it still matches the
 * typed text, and whether it may be saved as the main address.
 */
package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.confirmedPickerPoint
import java.time.LocalDate
import java.time.LocalTime

/**
 * The defaults describe the state before any data arrives: loading is true, and selectedDate and
 * selectedTime come from the device clock at construction, not from serviceCityTimezone.
 */
data class CourierCreateUiState(
    val wizard: ExternalOrderWizardState? = null,
    val pointUnavailable: Boolean = false,
    val loading: Boolean = true,
    val errorMessage: String? = null,
    val pointInfo: CourierPointDetailDto? = null,
    val pointAvailable: Boolean = false,
    val pointAvailabilityMessage: String? = null,
    val serviceCityName: String? = null,
    val serviceCityTimezone: String = "Europe/Moscow",
    val pointMinLeadMinutes: Int = 45,
    val selectedDate: LocalDate = LocalDate.now(),
    val selectedTime: LocalTime = LocalTime.now(),
    val availableZones: List<CourierDeliveryZoneDto> = emptyList(),
    val selectedZoneId: Int? = null,
    val priceLoading: Boolean = false,
    val quotedDeliveryPrice: Int? = null,
    val priceUnavailable: Boolean = false,
    val recipientName: String = "",
    val recipientPhone: String = "",
    val deliveryAddress: String = "",
    val deliveryLat: Double? = null,
    val deliveryLng: Double? = null,
    val addressConfirmed: String = "",
    val addressFromProfile: Boolean = true,
    val profileAddress: String = "",
    val profileLat: Double? = null,
    val profileLng: Double? = null,
    val isSavingMainAddress: Boolean = false,
    val zoneUnavailableMessage: String? = null,
    val customerComment: String = "",
    val isCommentExpanded: Boolean = false,
    val recipientNameError: String? = null,
    val recipientPhoneError: String? = null,
    val deliveryAddressError: String? = null,
    val isSubmitting: Boolean = false,
    val submitError: String? = null,
    val scheduleAdjustedMessage: String? = null,
    val showDatePicker: Boolean = false,
    val showTimePicker: Boolean = false,
    val pendingDateForTime: LocalDate? = null,
    val showZonePicker: Boolean = false,
    val showAddressEdit: Boolean = false,
    val priceChangedFromTokens: Int? = null,
    val priceChangedToTokens: Int? = null,
) {
    // The price-change dialog shows only when both the old and the new token price are set, so
    // clearing either one hides it.
    val showPriceChangedDialog: Boolean
        get() = priceChangedFromTokens != null && priceChangedToTokens != null

    // A delivery point counts as present once both coordinates are non-null, whatever
    // deliveryAddress holds.
    val hasDeliveryPoint: Boolean
        get() = deliveryLat != null && deliveryLng != null

    /** The typed address no longer matches the one the coordinates were picked for. */
    val addressEditedAfterCoordinates: Boolean
        get() = hasDeliveryPoint && deliveryAddress.trim() != addressConfirmed.trim()

    // The profile address is usable only with non-blank text and both coordinates, so a blank
    // address that has coordinates still gives false.
    val hasProfileAddress: Boolean
        get() = profileAddress.isNotBlank() && profileLat != null && profileLng != null

    // Passes the typed address, the coordinates and the edited flag to confirmedPickerPoint, whose
    // nullable result is the point to hand to the address picker.
    val pickerPoint: ConfirmedPickerPoint?
        get() = confirmedPickerPoint(
            deliveryAddress,
            deliveryLat,
            deliveryLng,
            addressEditedAfterCoordinates,
        )

    // Requires an address not taken from the profile, present coordinates and non-blank text that
    // still matches the confirmed text after trimming. For example, "abc " against "abc" passes,
    // while "abd" fails.
    val canSaveAsMainAddress: Boolean
        get() =
            !addressFromProfile && hasDeliveryPoint && !addressEditedAfterCoordinates &&
                deliveryAddress.isNotBlank()
}
