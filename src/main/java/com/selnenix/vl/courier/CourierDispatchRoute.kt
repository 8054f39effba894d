/*
 * A closed set of serializable route values: a parameterless home, plus request and photo-check
 * routes that each carry an integer id.
 */
package com.selnenix.vl.courier

import kotlinx.serialization.Serializable

/**
 * Sealed, so a when over these routes can be exhaustive without an else branch.
 */
sealed interface CourierDispatchRoute {
    @Serializable
    data object Home : CourierDispatchRoute

    @Serializable
    data class Request(val requestId: Int) : CourierDispatchRoute

    @Serializable
    data class PhotoCheck(val checkId: Int) : CourierDispatchRoute
}
