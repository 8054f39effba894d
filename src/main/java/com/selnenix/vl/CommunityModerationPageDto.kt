/*
 * One page of moderation posts, with the total count and paging window.
 */
package com.selnenix.vl

data class CommunityModerationPageDto(
    val items: List<CommunityModerationPostDto>,
    val total: Int,
    val limit: Int,
    val offset: Int
)
