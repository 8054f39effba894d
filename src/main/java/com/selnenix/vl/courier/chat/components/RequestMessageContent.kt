package com.selnenix.vl.courier.chat.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.courier.chat.GroupedRequestItem

/**
 * Draws the captured message as a bubble; the visibility scope is not used.
 */
internal class RequestMessageContent(
    private val item: GroupedRequestItem.RequestMessage,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) =
        RequestChatBubble(item = item)
}
