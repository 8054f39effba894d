package com.selnenix.vl.errands

import com.selnenix.vl.addresspicker.ConfirmedPickerPoint
import com.selnenix.vl.addresspicker.confirmedPickerPoint

/**
 * Черновик заявки поручения.
 */
data class ErrandDraft(
    // Откуда.
    val pickupAddress: String = "",
    val pickupLat: Double = Double.NaN,
    val pickupLng: Double = Double.NaN,
    val pickupInstructions: String = "",
    val pickupContactName: String = "",
    val pickupContactPhone: String = "",
    // Куда.
    val dropoffAddress: String = "",
    val dropoffLat: Double = Double.NaN,
    val dropoffLng: Double = Double.NaN,
    val dropoffInstructions: String = "",
    val dropoffContactName: String = "",
    val dropoffContactPhone: String = "",
    // Что нужно сделать.
    val description: String = "",
    val category: String = "other",
    val weightKg: Int? = null,
    val size: String = "",
    // Бюджет покупки.
    val purchaseBudgetRubles: String = "",
    val purchaseSettlement: String = ErrandSettlement.PREPAID_TRANSFER.key,
    // Время.
    val timeMode: String = "asap",
    val date: String = "",
    val fromTime: String = "",
    val toTime: String = "",
    // Награда исполнителю (₽).
    val rewardRubles: String = "",
) {
    /**
     * Builds the picker point for one leg: pickup fields when pickup is true, dropoff fields
     * otherwise. An untouched leg still holds its defaults, so it passes an empty address with NaN
     * latitude and longitude, and gets no point.
     */
    fun pickerPoint(pickup: Boolean): ConfirmedPickerPoint? =
        if (pickup) confirmedPickerPoint(pickupAddress, pickupLat, pickupLng, false)
        else confirmedPickerPoint(dropoffAddress, dropoffLat, dropoffLng, false)
}
