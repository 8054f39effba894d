/*
 * Draws one request card of a lazy list, chosen by index. The open callback is bound to that item,
 * so a tap passes the whole item back.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selnenix.vl.CourierDispatchRequestItemDto

internal class RequestListItemContent(
    private val items: List<CourierDispatchRequestItemDto>,
    private val onOpen: (CourierDispatchRequestItemDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this lookup throws.
        val item = items[index]
        // Remembered per callback and item, so the card gets the same lambda across recompositions
        // until either one changes.
        val handleOpen = remember(onOpen, item) {
            {
                onOpen(item)
            }
        }
        RequestCard(item, handleOpen)
    }
}
