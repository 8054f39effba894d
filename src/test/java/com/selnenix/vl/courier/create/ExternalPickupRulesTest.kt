package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierWorkingHoursDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When a partner restaurant's order may be picked up, and which price schedule the wizard uses. */
class ExternalPickupRulesTest {
    private fun conditions(hours: List<CourierWorkingHoursDto> = emptyList(), lead: Int = 0) = ExternalOrderConditions(
        fingerprint = "f", text = "", timezone = "Asia/Vladivostok", hours = hours, minLeadMinutes = lead,
        partnerUrl = null, title = "Маяк", address = "ул Алеутская, 25", preparationMinutes = 40,
    )

    @Test
    fun overnightHoursLeadAndTheCityDayDecideThePickup() {
        // Monday 22:00–02:00, Tuesday closed; the server's clock says Monday 21:00 in Vladivostok.
        val rules = conditions(listOf(CourierWorkingHoursDto(1, false, "22:00", "02:00"), CourierWorkingHoursDto(2, true, null, null)), lead = 30)
        val now = "2026-12-14T11:00:00Z"
        assertFalse(rules.permits("2026-12-14T11:20:00Z", now)) // 21:20: before opening and inside the lead
        assertTrue(rules.permits("2026-12-14T12:30:00Z", now)) // 22:30
        assertTrue(rules.permits("2026-12-14T15:30:00Z", now)) // Tuesday 01:30, Monday's night still open
        assertFalse(rules.permits("2026-12-14T16:00:00Z", now)) // 02:00: closing is exclusive
        // A partner order is picked up on the city's current day only.
        assertTrue(rules.permitsPartnerPickup("2026-12-14T12:30:00Z", now))
        assertFalse(rules.permitsPartnerPickup("2026-12-14T15:30:00Z", now))
    }

    @Test
    fun scheduleIsCutAtTheEndOfTheCityDayAndChecked() {
        // 22:00 in Vladivostok: the second interval runs past midnight (14:00Z).
        val schedule = ExternalPriceSchedule(
            pointId = 2, timezone = "Asia/Vladivostok", serverNow = "2026-12-14T12:00:00Z", validUntil = "2026-12-14T12:10:00Z",
            available = true, availableFrom = "2026-12-14T12:30:00Z", availableUntil = "2026-12-14T15:00:00Z",
            intervals = listOf(
                ExternalPriceInterval("2026-12-14T12:30:00Z", "2026-12-14T13:30:00Z", 150),
                ExternalPriceInterval("2026-12-14T13:30:00Z", "2026-12-14T15:00:00Z", 180),
            ),
            walletStatus = ExternalWalletStatus(balance = 160),
        )
        val today = schedule.forPartnerDay(conditions())
        assertEquals("2026-12-14T14:00:00Z", today.intervals.last().endAt)
        assertEquals("2026-12-14T14:00:00Z", today.availableUntil)
        assertEquals(true to false, today.walletStatus.canAffordAny to today.walletStatus.canAffordAll)
        assertTrue(today.isUsable(2, conditions()))
        // Overlapping intervals, another point or an expired schedule are not used.
        val overlapping = today.copy(intervals = listOf(today.intervals[0], today.intervals[1].copy(startAt = "2026-12-14T13:00:00Z")))
        assertFalse(overlapping.isUsable(2, conditions()))
        assertFalse(today.isUsable(1, conditions()))
        assertFalse(today.copy(validUntil = today.serverNow).isUsable(2, conditions()))
    }
}
