/*
 * Holds one immutable snapshot of a balance-history screen: the listed operations and their total,
 * the period filter with its custom bounds, and the state of top-ups paid online or requested
 * through an operator.
 */
package com.selnenix.vl.profile

import com.selnenix.vl.auth.AuthRepository

/**
 * Every field has a default, so BalanceHistoryUiState() is an idle, empty state with the MONTH
 * filter and no error. Nullable fields use null for "nothing yet". As a data class, it is changed
 * with copy(...), which keeps the other fields.
 */
data class BalanceHistoryUiState(
    val isLoading: Boolean = false,
    val items: List<BalanceOpUi> = emptyList(),
    val total: Int = 0,
    val filter: BalanceFilter = BalanceFilter.MONTH,
    val customStart: Long = 0L,
    val customEnd: Long = 0L,
    val error: String? = null,
    val refreshedBalance: Int? = null,
    val topupInProgress: Boolean = false,
    val pendingPaymentUrl: String? = null,
    val pendingTopupId: Int = 0,
    val topupMessage: String? = null,
    val topupResult: TopupOutcome? = null,
    val userEmail: String = "",
    val topupAcquiringEnabled: Boolean = false,
    val topupOperatorEnabled: Boolean = false,
    val operatorCreating: Boolean = false,
    val operatorRequest: AuthRepository.OperatorTopup? = null,
    val operatorMessage: String? = null,
    val operatorRequests: List<AuthRepository.OperatorTopup> = emptyList(),
    val operatorRequestsLoading: Boolean = false,
    val operatorRequestsError: String? = null,
    val operatorClaimed: AuthRepository.OperatorTopup? = null,
    val operatorRequisiteId: Int? = null,
    val operatorRequisiteFingerprint: String? = null,
)
