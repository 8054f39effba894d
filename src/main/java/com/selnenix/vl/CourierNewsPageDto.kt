/*
 * Carries one page of news items, with total and unread counts, limit and offset.
 */
package com.selnenix.vl

data class CourierNewsPageDto(
    val items: List<CourierNewsItemDto>,
    val total: Int,
    val unread: Int,
    val limit: Int,
    val offset: Int,
)
