/*
 * Immutable snapshot of the courier settings screen: loaded profile, editable SBP and transport
 * fields, a push toggle, per-section saving flags and an optional error.
 */
package com.selnenix.vl.courier.settings

import com.selnenix.vl.CourierProfileDto

/**
 * Defaults give the pre-load state: isLoading true, null profile and type, blank text fields,
 * saving flags false, urgent push enabled.
 */
data class CourierSettingsUiState(
    val isLoading: Boolean = true,
    val profile: CourierProfileDto? = null,
    val sbpPhone: String = "",
    val sbpBankName: String = "",
    val selectedCourierType: String? = null,
    val bicycleModel: String = "",
    val carBrand: String = "",
    val carModel: String = "",
    val carLicensePlate: String = "",
    val isSavingSbp: Boolean = false,
    val isSavingTransport: Boolean = false,
    val isChangingType: Boolean = false,
    /** Тумблер «Push: срочные заказы после оффлайн». */
    val urgentOfflinePushEnabled: Boolean = true,
    val isSavingNotifications: Boolean = false,
    val error: String? = null,
)
