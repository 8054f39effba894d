/*
 * One page of news items, plus a nextCursor that may be null.
 */
package com.selnenix.vl

data class NewsPageDto(
    val items: List<NewsItemDto>,
    val nextCursor: String?
)
