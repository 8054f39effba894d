/*
 * Each destination is @Serializable so kotlinx.serialization can encode it as a navigation target,
 * and only the detail route carries arguments.
 */
package com.selnenix.vl.courier

import kotlinx.serialization.Serializable

/**
 * Navigation destinations for courier verification and its moderation screens.
 */
sealed interface CourierVerificationRoute {
    @Serializable
    data object Verification : CourierVerificationRoute

    @Serializable
    data object ModerationQueue : CourierVerificationRoute

    /**
     * Both fields are encoded with the route when it is serialized.
     */
    @Serializable
    data class ModerationDetail(
        val requestId: Int,
        val canApprove: Boolean,
    ) : CourierVerificationRoute
}
