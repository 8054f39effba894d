/*
 * Defines the app's navigation destinations as one closed set of serializable route values, each
 * carrying the arguments its screen needs. Because every case is annotated for
 * kotlinx.serialization, a route can be encoded and decoded as a whole. Defaulted properties may
 * be left out by callers and are filled in on decoding when absent.
 */
package com.selnenix.vl

import kotlinx.serialization.Serializable

@Serializable
sealed interface AppRoute {
    @Serializable
    data object Home : AppRoute

    @Serializable
    data class Partner(val userId: Int) : AppRoute

    @Serializable
    data class Directory(
        val listingId: Int = 0,
        val moderationListingId: Int = -1,
    ) : AppRoute

    @Serializable
    data class Errands(
        val userId: Int,
        val courierMode: Boolean = false,
        val errandId: Int? = null,
    ) : AppRoute

    @Serializable
    data class FoodCustomer(
        val userId: Int,
        val orderId: Int = 0,
        val storefrontId: Int = 0,
        val storefrontTitle: String = "",
    ) : AppRoute

    @Serializable
    data class CourierCabinet(
        val userId: Int,
        val openJob: Boolean = false,
        val requestId: Int = 0,
        val newsId: Int = 0,
        val taskId: Int = 0,
        val openPhotoControl: Boolean = false,
    ) : AppRoute

    @Serializable
    data class CourierCall(
        val userId: Int,
        val requestId: Int = 0,
        val allowOfferFallback: Boolean = false,
        val useCourierJobApi: Boolean = false,
        val useCourierPlannedApi: Boolean = false,
    ) : AppRoute

    @Serializable
    data object Support : AppRoute

    @Serializable
    data class CourierVerification(
        val userId: Int,
        val openModeration: Boolean = false,
    ) : AppRoute

    @Serializable
    data class CourierDispatch(
        val userId: Int,
        val requestId: Int = 0,
        val photoCheckId: Int = 0,
    ) : AppRoute
}
