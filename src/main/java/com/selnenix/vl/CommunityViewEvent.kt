/*
 * Carries one post view in the form CommunityApi.trackPostViews receives it.
 */
package com.selnenix.vl

data class CommunityViewEvent(
    val postId: Int,
    val eventKey: String,
    val source: String,
)
