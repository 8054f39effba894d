package com.selnenix.vl.courier

import com.selnenix.vl.CourierLoadTimelineDto
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierRequestSummaryDto

/**
 * File-private bundle; only loadTimeline may be absent, the rest are required.
 */
private data class CabinetLoadResult(
    val profile: CourierProfileDto,
    val activeJobs: List<CourierRequestSummaryDto>,
    val unreadNews: Int,
    val unreadChat: Int,
    val loadTimeline: CourierLoadTimelineDto?,
)
