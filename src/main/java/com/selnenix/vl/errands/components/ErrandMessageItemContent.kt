/*
 * Renders one chat row: the message bubble, then a day divider when the next entry in ordered
 * falls on a different day.
 */
package com.selnenix.vl.errands.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selnenix.vl.errands.ErrandMessageDto

internal class ErrandMessageItemContent(
    private val items: List<ErrandMessageDto>,
    private val ordered: List<ErrandMessageDto>,
    private val previewPhotoUrl: MutableState<String?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        // getOrNull returns null past the end instead of throwing, so the last row compares its
        // day against chatDay(null).
        val newerMessage = ordered.getOrNull(index + 1)
        val day = chatDay(message.createdAt)
        // remember without keys keeps one lambda across recompositions, so the bubble sees a
        // stable photo-preview callback.
        MessageBubble(message, remember { { url: String -> previewPhotoUrl.value = url } })
        if (day != null && day != chatDay(newerMessage?.createdAt)) {
            DayDivider(day)
        }
    }
}
