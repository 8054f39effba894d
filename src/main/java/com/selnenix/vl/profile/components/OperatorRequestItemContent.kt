/*
 * Renders one operator top-up card per lazy-list index, and clicking a card writes that request
 * into the shared selectedRequest state for any observer to read.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnenix.vl.auth.AuthRepository
import java.time.ZoneId

private class OperatorRequestItemContent(
    private val items: List<AuthRepository.OperatorTopup>,
    private val zoneId: ZoneId,
    private val selectedRequest: MutableState<AuthRepository.OperatorTopup?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val request = items[index]
        // Keyed on request, so the click lambda is rebuilt only when the item at this index
        // changes.
        val onClick = remember(request) { { selectedRequest.value = request } }
        OperatorRequestCard(
            request = request,
            zoneId = zoneId,
            onClick = onClick,
        )
    }
}
