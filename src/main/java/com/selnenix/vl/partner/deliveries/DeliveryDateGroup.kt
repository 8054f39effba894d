package com.selnenix.vl.partner.deliveries

import com.selnenix.vl.CourierRequestSummaryDto

/** Группа заявок по дате. */
data class DeliveryDateGroup(
    val label: String,
    val items: List<CourierRequestSummaryDto>,
)
