/*
 * Renders the operator top-up at a list position as a card tied to the shared selectedRequest
 * state.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selnenix.vl.auth.AuthRepository

import java.time.ZoneId

class BalanceHistoryItemsContent(
    private val items: List<Any?>,
    private val zoneId: ZoneId,
    private val selectedRequest: MutableState<AuthRepository.OperatorTopup?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any item that isn't an OperatorTopup fails this cast.
        val topup = items[index] as AuthRepository.OperatorTopup
        // Clicking a card selects its request.
        val onClick = remember(topup) {
            { selectedRequest.value = topup }
        }
        // The remembered lambda is reused while topup stays equal, and is rebuilt when it changes.
        OperatorRequestCard(
            topup,
            zoneId,
            onClick,
        )
    }
}
