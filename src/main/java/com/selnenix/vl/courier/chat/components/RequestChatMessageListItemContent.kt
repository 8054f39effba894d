/*
 * Renders one entry of a grouped request chat list with an entrance animation: each entry starts
 * hidden, a keyed effect passes its visibility state to RevealRequestChat, and the entry type
 * picks the animation.
 */
package com.selnenix.vl.courier.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.selnenix.vl.courier.chat.GroupedRequestItem

internal class RequestChatMessageListItemContent(private val items: List<GroupedRequestItem>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list lookup throws.
        val item = items[index]
        val itemKey = item.listKey
        // Keyed on listKey so the state follows the entry, not its position; a new key starts
        // hidden again.
        val isVisible = remember(itemKey) { mutableStateOf(false) }

        // Relaunches only when the key changes, not on each recomposition.
        LaunchedEffect(itemKey) {
            RevealRequestChat(isVisible)
        }

        when (item) {
            is GroupedRequestItem.DateSeparator -> {
                // Separators only fade in, over 300 ms.
                AnimatedVisibility(
                    visible = isVisible.value,
                    enter = fadeIn(tween(300)),
                ) {
                    RequestDateSeparatorContent(item)(this)
                }
            }

            is GroupedRequestItem.RequestMessage -> {
                // Messages start half their height lower (an 80 px row starts 40 px down), sliding
                // and fading over 200 ms.
                AnimatedVisibility(
                    visible = isVisible.value,
                    enter = slideInVertically(
                        initialOffsetY = { fullHeight -> fullHeight / 2 },
                        animationSpec = tween(200),
                    ) + fadeIn(tween(200)),
                ) {
                    RequestMessageContent(item)(this)
                }
            }
        }
    }
}
