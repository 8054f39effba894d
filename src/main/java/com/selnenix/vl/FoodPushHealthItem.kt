/*
 * One graded check shown to the user, with an optional settings fix.
 */
package com.selnenix.vl

data class FoodPushHealthItem(
    val title: String,
    val detail: String,
    val level: FoodPushHealthLevel,
    val action: FoodPushHealthAction? = null
)
