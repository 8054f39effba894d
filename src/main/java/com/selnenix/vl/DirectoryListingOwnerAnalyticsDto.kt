/*
 * Per-listing owner statistics: views, unique views and call clicks, each today, this week and in
 * total.
 */
package com.selnenix.vl

data class DirectoryListingOwnerAnalyticsDto(
    val viewsToday: Int,
    val viewsWeek: Int,
    val viewsTotal: Int,
    val uniqueViewsToday: Int,
    val uniqueViewsWeek: Int,
    val uniqueViewsTotal: Int,
    val callClicksToday: Int,
    val callClicksWeek: Int,
    val callClicksTotal: Int
)
