/*
 * Declares seven serializable singleton destinations for the profile area, each usable as a
 * type-safe route value.
 */
package com.selnenix.vl.profile

import kotlinx.serialization.Serializable

/**
 * Being sealed, any exhaustive when over ProfileRoute must handle every object, so adding one
 * breaks those whens until they handle it.
 */
sealed interface ProfileRoute {
    @Serializable
    data object Overview : ProfileRoute

    @Serializable
    data object Contacts : ProfileRoute

    @Serializable
    data object Verification : ProfileRoute

    @Serializable
    data object Security : ProfileRoute

    @Serializable
    data object Moderation : ProfileRoute

    @Serializable
    data object Legal : ProfileRoute

    @Serializable
    data object Organizations : ProfileRoute
}
