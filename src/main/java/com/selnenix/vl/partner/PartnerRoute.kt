/*
 * Lists the partner section's screens as serializable route values, so each destination and its
 * arguments can be encoded. Object routes carry no data, while class routes hold a screen's
 * arguments, such as a point with its date range or a whole courier record.
 */
package com.selnenix.vl.partner

import com.selnenix.vl.PartnerCourierDto
import kotlinx.serialization.Serializable

/**
 * Being sealed, any exhaustive when over these routes must cover every case declared here.
 */
sealed interface PartnerRoute {
    @Serializable data object Points : PartnerRoute
    @Serializable data object Tasks : PartnerRoute
    @Serializable data object Dividends : PartnerRoute
    @Serializable data object Deliveries : PartnerRoute
    /** Планируемые доставки. */
    @Serializable data object PlannedDeliveries : PartnerRoute

    /** Развернутая карта. */
    @Serializable data object FullMap : PartnerRoute

    @Serializable data object Menu : PartnerRoute
    @Serializable data object Finance : PartnerRoute

    /** Обновления. */
    @Serializable data object Updates : PartnerRoute
    /** Партнер: «Курьеры». */
    @Serializable data object Couriers : PartnerRoute
    /** Партнер: все доставки по объекту. */
    @Serializable
    data class PointDeliveries(
        val pointId: Int,
        val pointTitle: String,
        val pointAddress: String?,
        val preset: String,
        val dateFrom: String?,
        val dateTo: String?,
    ) : PartnerRoute
    /** Детализация курьера. */
    @Serializable data class CourierDetail(val courier: PartnerCourierDto) : PartnerRoute
    /**
     * Unlike CourierDetail, which embeds the full DTO, this route passes only the id.
     */
    @Serializable data class TaskDetail(val taskId: Int) : PartnerRoute
}
