/*
 * Builds a route summary for the request's required courier type. It returns null instead of
 * throwing when any coordinate is null or the profile or route lookup fails.
 */
package com.selnenix.vl.courier.request_detail

import com.selnenix.vl.CourierRequestDetailDto

internal fun CourierRequestDetailViewModel.routeSummaryOrNull(
    item: CourierRequestDetailDto,
    fromLat: Double?,
    fromLng: Double?,
    toLat: Double?,
    toLng: Double?
): CourierRequestDetailViewModel.RouteSummary? {
    return runCatching {
        val profile = routeProfile(item.requiredCourierType)

        fetchRouteSummary(
            profile,
            fromLat!!,
            fromLng!!,
            toLat!!,
            toLng!!
        )
    }.getOrNull()
}
