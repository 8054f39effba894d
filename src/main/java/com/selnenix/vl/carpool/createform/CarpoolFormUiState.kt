/*
 * Immutable snapshot of the carpool creation form: route, date and time, seats, compensation and
 * paid promotion options, plus a publishing flag. Date and time default to the moment of
 * construction. The derived seat limit and promotion total are recomputed from the current fields
 * on every read.
 */
package com.selnenix.vl.carpool.createform

import java.time.LocalDate
import java.time.LocalTime

data class CarpoolFormUiState(
    val mode: FormMode = FormMode.RIDE,
    val from: String = "",
    val to: String = "",
    val date: LocalDate = LocalDate.now(),
    val time: LocalTime = LocalTime.now(),
    val seats: Int = 1,
    val comment: String = "",
    val compType: CompType = CompType.NONE,
    val compAmount: String = "",
    val compEnabledFuel: Boolean = true,
    val compEnabledCoffee: Boolean = true,
    val compMinRub: Int = 10,
    val compMaxRub: Int = 300,
    val promoCanUse: Boolean = false,
    val promoPushEnabled: Boolean = false,
    val promoHighlightEnabled: Boolean = false,
    val promoPushChecked: Boolean = false,
    val promoHighlightChecked: Boolean = false,
    val promoPushPrice: Int = 0,
    val promoHighlightPrice: Int = 0,
    val promoBalance: Int = 0,
    val isPublishing: Boolean = false,
) {
    /**
     * RIDE caps seats at 4 and REQUEST at 3; this class does not check seats against the cap.
     */
    val maxSeats: Int get() = if (mode == FormMode.RIDE) 4 else 3
    /**
     * An option is charged only when it is both checked and enabled. For example, push at 50
     * (checked and enabled) plus highlight at 30 (checked but disabled) gives 50.
     */
    val promoTotal: Int get() =
        (if (promoPushChecked && promoPushEnabled) promoPushPrice else 0) +
        (if (promoHighlightChecked && promoHighlightEnabled) promoHighlightPrice else 0)
}
