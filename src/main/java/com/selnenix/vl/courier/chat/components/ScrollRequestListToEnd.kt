package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.lazy.LazyListState
import com.selnenix.vl.courier.chat.GroupedRequestItem

internal suspend fun ScrollRequestListToEnd(
    state: LazyListState,
    requestItems: List<GroupedRequestItem>,
) {
    // Three items give index 2; an empty list would give -1, so clamp to 0.
    val lastIndex = (requestItems.size - 1).coerceAtLeast(0)
    state.animateScrollToItem(lastIndex)
}
