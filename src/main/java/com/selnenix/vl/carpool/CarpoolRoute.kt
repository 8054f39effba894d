/*
 * Defines a closed set of five serializable singleton routes; because the interface is sealed, a
 * when over them can be exhaustive.
 */
package com.selnenix.vl.carpool

import kotlinx.serialization.Serializable

sealed interface CarpoolRoute {
    @Serializable
    data object Feed : CarpoolRoute

    @Serializable
    data object CreateRide : CarpoolRoute

    @Serializable
    data object CreateRequest : CarpoolRoute

    @Serializable
    data object Verification : CarpoolRoute

    @Serializable
    data object Moderation : CarpoolRoute
}
