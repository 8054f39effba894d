package com.selnenix.vl

/** Подгружает следующую страницу, пока конец списка не достигнут. */
private class CommunityLoadMoreCheck(
    private val state: CommunityComposeUiState,
    private val onLoadMore: () -> Unit,
) {
    operator fun invoke() {
        // Only endReached stops the call; repeated calls before it is set each invoke onLoadMore.
        if (!state.endReached) onLoadMore()
    }
}
