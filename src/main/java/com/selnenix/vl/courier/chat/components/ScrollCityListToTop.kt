package com.selnenix.vl.courier.chat.components

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animated scroll to index 0, the top, finishes.
 */
internal suspend fun ScrollCityListToTop(state: LazyListState) {
    state.animateScrollToItem(0)
}
