/*
 * Holds the immutable screen state for the carpool feed: the selected section, tabs and days, the
 * loaded feed and response lists, the loading flags and the badge count. Derived getters pick the
 * list for the selected day or responses tab and count feed items, and they treat a missing feed
 * as empty.
 */
package com.selnenix.vl.carpool.feed

import com.selnenix.vl.carpool.CarpoolFeedDto
import com.selnenix.vl.carpool.CarpoolRequestDto
import com.selnenix.vl.carpool.CarpoolResponseCountersDto
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.CarpoolRideDto

data class CarpoolFeedUiState(
    val isLoading: Boolean = true,
    val section: Int = SECTION_FEED,
    val feedTab: Int = FEED_RIDES,
    val responsesTab: Int = RESP_INCOMING,
    val myTab: Int = MY_RIDES,
    val rideDay: Int = DAY_TODAY,
    val requestDay: Int = DAY_TODAY,
    val feed: CarpoolFeedDto? = null,
    val incomingResponses: List<CarpoolResponseDto> = emptyList(),
    val outgoingResponses: List<CarpoolResponseDto> = emptyList(),
    val responseCounters: CarpoolResponseCountersDto? = null,
    val myRides: List<CarpoolRideDto> = emptyList(),
    val myRequests: List<CarpoolRequestDto> = emptyList(),
    val pendingBadge: Int = 0,
    val errorMessage: String? = null,
    val isResponsesLoading: Boolean = false,
    val isMyLoading: Boolean = false,
    val currentUserId: Long = 0L
) {
    /**
     * Any rideDay other than DAY_TOMORROW, including an unknown value, falls back to today's list.
     * A null feed yields an empty list.
     */
    val ridesForDay: List<CarpoolRideDto>
        get() = if (rideDay == DAY_TOMORROW) feed?.ridesTomorrow.orEmpty() else feed?.ridesToday.orEmpty()

    val requestsForDay: List<CarpoolRequestDto>
        get() = if (requestDay == DAY_TOMORROW) feed?.requestsTomorrow.orEmpty() else feed?.requestsToday.orEmpty()

    /**
     * Sums both days. With 3 rides today and 2 tomorrow it returns 5. A null feed or a null list
     * counts as 0.
     */
    val ridesCount: Int
        get() = (feed?.ridesToday?.size ?: 0) + (feed?.ridesTomorrow?.size ?: 0)

    val requestsCount: Int
        get() = (feed?.requestsToday?.size ?: 0) + (feed?.requestsTomorrow?.size ?: 0)

    val todayRidesCount: Int get() = feed?.ridesToday?.size ?: 0
    val tomorrowRidesCount: Int get() = feed?.ridesTomorrow?.size ?: 0
    val todayRequestsCount: Int get() = feed?.requestsToday?.size ?: 0
    val tomorrowRequestsCount: Int get() = feed?.requestsTomorrow?.size ?: 0

    /**
     * Any responsesTab other than RESP_INCOMING selects the outgoing list.
     */
    val activeResponses: List<CarpoolResponseDto>
        get() = if (responsesTab == RESP_INCOMING) incomingResponses else outgoingResponses

    /**
     * These are Int codes. The view model compares sections and tabs against the raw values 0, 1
     * and 2, so these numbers must stay as they are.
     */
    companion object {
        const val SECTION_FEED = 0
        const val SECTION_RESPONSES = 1
        const val SECTION_MY = 2

        const val FEED_RIDES = 0
        const val FEED_REQUESTS = 1

        const val RESP_INCOMING = 0
        const val RESP_OUTGOING = 1

        const val MY_RIDES = 0
        const val MY_REQUESTS = 1

        const val DAY_TODAY = 0
        const val DAY_TOMORROW = 1
    }
}
