/*
 * Holds the top-up moderation screen's state as one immutable value: loading and busy flags, the
 * item list, the pending count, the active filter (PENDING by default), error and message text,
 * and the opened top-up.
 */
package com.selnenix.vl

import com.selnenix.vl.auth.AuthRepository

internal data class OperatorTopupModerationUiState(
    val isLoading: Boolean = false,
    val items: List<AuthRepository.AdminOperatorTopup> = emptyList(),
    val pendingCount: Int = 0,
    val filter: OperatorTopupModerationFilter = OperatorTopupModerationFilter.PENDING,
    val error: String? = null,
    val busy: Boolean = false,
    val message: String? = null,
    val opened: AuthRepository.AdminOperatorTopup? = null
)
