/*
 * Holds one page of comments, with the total count and the limit and offset paging values.
 */
package com.selnenix.vl

data class CommunityCommentsPageDto(
    val items: List<CommunityCommentDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
