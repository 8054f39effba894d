/*
 * Turns a food_point banner into a FoodCustomer route, or null otherwise.
 */
package com.selnenix.vl.home

import com.selnenix.vl.AppRoute

internal fun HomeBannerDto.foodPointRoute(userId: Int): AppRoute.FoodCustomer? {
    if (targetType != "food_point" || !targetValue.matches(Regex("[1-9][0-9]*"))) return null
    // The pattern admits 99999999999, which overflows Int, so toIntOrNull returns null.
    val foodPointId = targetValue.toIntOrNull()?.takeIf { it > 0 } ?: return null
    return AppRoute.FoodCustomer(userId.coerceAtLeast(0), 0, foodPointId, foodPointTitle)
}
