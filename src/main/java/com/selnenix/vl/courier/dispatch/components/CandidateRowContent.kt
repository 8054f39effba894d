/*
 * Draws one courier candidate row of a lazy list, chosen by index, with a divider under it. The
 * loading and enabled flags come from the shared request state, and clicks reach the view model
 * through a remembered assign action.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selnenix.vl.CourierDispatchCourierDto
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestState
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel

private class CandidateRowContent(
    private val items: List<CourierDispatchCourierDto>,
    private val timezone: String?,
    private val state: CourierDispatchRequestState,
    private val vm: CourierDispatchRequestViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items, or this lookup throws.
        val c = items[index]
        val assigningUserId = state.assigningUserId
        // Only the row whose courier id matches the pending assignment shows loading. For example,
        // with assigningUserId 7, only the row for courier 7 spins, and every row is disabled.
        val isThisAssigning = assigningUserId != null && assigningUserId == c.courierUserId
        // Rows are only clickable while no assignment is in progress
        val blockAny = state.assigningUserId == null
        // Keyed on the view model and courier, so recomposition reuses the same action until
        // either one changes.
        val click = remember(vm, c) { AssignCandidateAction(vm, c) }
        DispatchCourierRow(
            courier = c,
            timezone = timezone,
            isLoading = isThisAssigning,
            enabled = blockAny,
            onAssign = click,
        )
        HorizontalDivider(color = CourierColors.cardBorder)
    }
}
