/*
 * Lists the courier cabinet's destinations as serializable values: screens without arguments are
 * data objects, while screens tied to one record are data classes holding its integer id, so
 * kotlinx.serialization can encode each route together with its arguments.
 */
package com.selnenix.vl.courier

import kotlinx.serialization.Serializable

/**
 * Because it is sealed, a when over routes stays exhaustive only if it handles each member added
 * here.
 */
sealed interface CourierCabinetRoute {
    @Serializable data object Cabinet : CourierCabinetRoute
    @Serializable data object Offers : CourierCabinetRoute
    @Serializable data object ActiveJobs : CourierCabinetRoute
    @Serializable data class Job(val requestId: Int) : CourierCabinetRoute
    /**
     * Carries a penalty value alongside the request id.
     */
    @Serializable data class Transfer(val requestId: Int, val xpPenalty: Int) : CourierCabinetRoute
    @Serializable data object JobHistory : CourierCabinetRoute
    @Serializable data object Tasks : CourierCabinetRoute
    @Serializable data class TaskDetail(val taskId: Int) : CourierCabinetRoute
    @Serializable data object Errands : CourierCabinetRoute
    @Serializable data object Shifts : CourierCabinetRoute
    @Serializable data object WorkZones : CourierCabinetRoute
    @Serializable data object RatingStats : CourierCabinetRoute
    @Serializable data object News : CourierCabinetRoute
    @Serializable data class NewsDetail(val newsId: Int) : CourierCabinetRoute
    @Serializable data object Rentals : CourierCabinetRoute
    @Serializable data class RentalTake(val rentalId: Int) : CourierCabinetRoute
    /**
     * Keyed by a bike id, unlike the rental id used by the other rental routes.
     */
    @Serializable data class RentalStart(val bikeId: Int) : CourierCabinetRoute
    @Serializable data class RentalReturn(val rentalId: Int) : CourierCabinetRoute
    @Serializable data object PhotoControl : CourierCabinetRoute
    @Serializable data object Settings : CourierCabinetRoute
}
