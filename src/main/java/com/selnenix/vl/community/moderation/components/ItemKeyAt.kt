/*
 * Turns a key lambda over posts into an index lookup on the captured list.
 */
package com.selnenix.vl.community.moderation.components

import com.selnenix.vl.CommunityModerationPostDto

private class ItemKeyAt(
    private val key: (CommunityModerationPostDto) -> Any,
    private val items: List<CommunityModerationPostDto>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
