/*
 * Draws the list entry at a given index as a ResponseCard, passing on the tab held in state, the
 * current user id and the accept, reject, complete, cancel and rate callbacks unchanged.
 */
package com.selnenix.vl.carpool.responses.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.responses.CarpoolResponsesUiState

private class ItemsContent(
    private val items: List<Any?>,
    private val state: CarpoolResponsesUiState,
    private val currentUserId: Long,
    private val onAccept: (CarpoolResponseDto) -> Unit,
    private val onReject: (CarpoolResponseDto) -> Unit,
    private val onComplete: (CarpoolResponseDto) -> Unit,
    private val onCancel: (CarpoolResponseDto) -> Unit,
    private val onRate: (CarpoolResponseDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, and the entry must be a non-null CarpoolResponseDto;
        // otherwise the lookup or the cast throws.
        val response = items[index] as CarpoolResponseDto
        ResponseCard(
            response, state.tab, currentUserId,
            onAccept, onReject, onComplete, onCancel, onRate
        )
    }
}
