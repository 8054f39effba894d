/*
 * Renders one balance operation row per lazy-list index, looking the operation up in the captured
 * list.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.profile.BalanceHistoryUiState
import com.selnenix.vl.profile.BalanceOpUi

private class BalanceOpItemContent(
    private val items: List<BalanceOpUi>,
    private val state: BalanceHistoryUiState,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val op = items[index]
        // The divider is hidden only where index equals state.items.lastIndex; with three state
        // items, index 2 gets none.
        BalanceOpRow(
            op = op,
            showDivider = index != state.items.lastIndex,
        )
    }
}
