package com.selnenix.vl.errands

/** Фоновый вызов из ErrandsViewModel.openStats. */
internal class CourierStatsCall {
    /**
     * Takes no arguments; any request error reaches the caller.
     */
    suspend operator fun invoke(): ErrandCourierStatsDto = ErrandsApi.courierStats()
}
