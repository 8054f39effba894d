/*
 * Holds four view counters; each defaults to zero when not supplied.
 */
package com.selnenix.vl.carpool

data class CarpoolRideOwnerAnalyticsDto(
    val pushTotalViews: Int = 0,
    val pushUniqueViews: Int = 0,
    val listTotalViews: Int = 0,
    val listUniqueViews: Int = 0,
)
