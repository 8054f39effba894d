/*
 * Holds one immutable snapshot of the responses screen: the selected tab, the loaded responses,
 * the counters, a loading flag and an optional rating-dialog target.
 */
package com.selnenix.vl.carpool.responses

import com.selnenix.vl.carpool.CarpoolResponseCountersDto
import com.selnenix.vl.carpool.CarpoolResponseDto

data class CarpoolResponsesUiState(
    val tab: ResponsesTab = ResponsesTab.INCOMING,
    val items: List<CarpoolResponseDto> = emptyList(),
    val counters: CarpoolResponseCountersDto = CarpoolResponseCountersDto(),
    val isLoading: Boolean = true,
    /** Респонс, по которому сейчас показываем диалог оценки. */
    val showRatingFor: Long? = null,
) {
    /**
     * This stays false while loading. With the default isLoading of true, the initial empty list
     * is not reported as empty.
     */
    val isEmpty: Boolean get() = !isLoading && items.isEmpty()
}
