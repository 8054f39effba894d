package com.selnenix.vl.courier.create

import com.selnenix.vl.CourierPointDetailDto

/**
 * The point turned unavailable while submitting: its latest state is shown and submitting ends.
 */
internal class CourierCreateUnavailablePointUpdate(
    private val model: CourierCreateViewModel,
    private val latestPoint: CourierPointDetailDto,
) {
    suspend fun run() = model.applyLatestPointState(latestPoint)
}
