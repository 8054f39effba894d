/*
 * Sealed family of serializable route values; each case carries only its own ids or flags, so a
 * when over them needs no else branch.
 */
package com.selnenix.vl.courier

import kotlinx.serialization.Serializable

sealed interface CourierCallRoute {
    @Serializable data object Points : CourierCallRoute
    @Serializable data class PointDetail(val pointId: Int) : CourierCallRoute
    @Serializable data class CreateRequest(val pointId: Int) : CourierCallRoute
    @Serializable data object MyRequests : CourierCallRoute
    /**
     * All three flags default to false when only requestId is given.
     */
    @Serializable data class Request(
        val requestId: Int,
        val allowOfferFallback: Boolean = false,
        val useCourierJobApi: Boolean = false,
        val useCourierPlannedApi: Boolean = false,
    ) : CourierCallRoute
}
