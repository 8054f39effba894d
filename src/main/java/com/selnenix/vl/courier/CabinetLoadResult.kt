package com.selnenix.vl.courier

import com.selnenix.vl.CourierLoadTimelineDto
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierRequestSummaryDto

/**
 * One cabinet load; only loadTimeline may be absent, the rest are required.
 */
internal data class CabinetLoadResult(
    val profile: CourierProfileDto,
    val activeJobs: List<CourierRequestSummaryDto>,
    val unreadNews: Int,
    val unreadChat: Int,
    val loadTimeline: CourierLoadTimelineDto?,
)
