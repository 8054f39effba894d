/*
 * One page of posts with the server's total, limit and offset.
 */
package com.selnenix.vl

data class CommunityMyPostsPageDto(
    val items: List<CommunityMyPostDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
