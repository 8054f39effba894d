/*
 * Turns a content-type lambda over posts into an index lookup on the captured list.
 */
package com.selnenix.vl.community.moderation.components

import com.selnenix.vl.CommunityModerationPostDto

private class ItemContentTypeAt(
    private val contentType: (CommunityModerationPostDto) -> Any,
    private val items: List<CommunityModerationPostDto>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
