/*
 * Display model for courier details: optional contact, transport fields, plus car-visibility and
 * any-data flags.
 */
package com.selnenix.vl.food_seller.deliveries

data class CourierUi(
    val name: String?,
    val phone: String?,
    val typeLabel: String?,
    val bicycleModel: String?,
    val carBrand: String?,
    val carModel: String?,
    val carPlate: String?,
    val showCar: Boolean,
    val hasAny: Boolean,
)
