/*
 * Result of a like request: one post's like state and count.
 */
package com.selnenix.vl

data class CommunityLikeResultDto(
    val ok: Boolean,
    val postId: Int,
    val liked: Boolean,
    val likesCount: Int
)
