/*
 * Shows the carpool response at items[index] as a ResponseCard and passes the current user id and
 * both action callbacks through unchanged.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.feed.CarpoolFeedUiState

/**
 * `@Composable (LazyItemScope, Int) -> Unit` — содержимое элемента `items[index]` для
 * Compose LazyListScope.items: карточка отклика.
 */
internal class ResponsesSectionItemContent(
    private val items: List<CarpoolResponseDto>,
    private val state: CarpoolFeedUiState,
    private val currentUserId: Long,
    private val onPrimary: (CarpoolResponseDto) -> Unit,
    private val onSecondary: (CarpoolResponseDto) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val dto = items[index]
            // The card is shown in passenger mode only when state.responsesTab is 0, and any other
            // tab value turns it off. The date label is formatDateTime applied to the ride's
            // departAt.
            ResponseCard(
                item = dto,
                isPassenger = state.responsesTab == 0,
                currentUserId = currentUserId,
                dateLabel = formatDateTime(dto.ride.departAt),
                onPrimary = onPrimary,
                onSecondary = onSecondary,
            )
        }
    }
}
