/*
 * An enabled flag plus one required load item each for foot, bicycle and car.
 */
package com.selnenix.vl

data class FoodSellerCourierLoadDto(
    val enabled: Boolean,
    val foot: FoodSellerCourierLoadItemDto,
    val bicycle: FoodSellerCourierLoadItemDto,
    val car: FoodSellerCourierLoadItemDto,
)
