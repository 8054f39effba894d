/*
 * Defines two errand kinds, each pairing a default category key with the titles of its three form
 * steps.
 */
package com.selnenix.vl.errands

enum class ErrandKind(
    val defaultCategory: String,
    val stepTitles: List<String>,
) {
    DELIVERY(
        defaultCategory = ErrandCategory.PARCEL.key,
        stepTitles = listOf("Маршрут", "Что и когда", "Оплата"),
    ),
    PURCHASE(
        defaultCategory = ErrandCategory.PURCHASE.key,
        stepTitles = listOf("Магазин", "Покупка", "Оплата"),
    ),
}
