/*
 * One health check row: its text, its level and an optional fixing action.
 */
package com.selnenix.vl

data class CourierPushHealthItem(
    val title: String,
    val detail: String,
    val level: CourierPushHealthLevel,
    val action: CourierPushHealthAction? = null
)
