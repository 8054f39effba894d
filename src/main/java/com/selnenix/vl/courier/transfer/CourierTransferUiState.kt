/*
 * Immutable transfer-screen state; defaults mean loading, with no candidates, zero XP penalty, no
 * error and no submission in progress.
 */
package com.selnenix.vl.courier.transfer

import com.selnenix.vl.CourierTransferCandidateDto

data class CourierTransferUiState(
    val isLoading: Boolean = true,
    val candidates: List<CourierTransferCandidateDto> = emptyList(),
    val xpPenalty: Int = 0,
    val error: String? = null,
    val isSubmitting: Boolean = false,
)
