/*
 * Generic page wrapper: an item list of type T plus total, limit and offset integers.
 */
package com.selnenix.vl

data class CourierPagedResult<T>(
    val items: List<T>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
