/*
 * Renders the balance operation at a list position as a row, forwarding the delivery-open
 * callback.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selnenix.vl.profile.BalanceHistoryUiState
import com.selnenix.vl.profile.BalanceOpUi

class BalanceHistoryItemsIndexedContent(
    private val items: List<Any?>,
    private val state: BalanceHistoryUiState,
    private val onOpenDelivery: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val op = items[index] as BalanceOpUi
        // The second argument is false only at state.items.lastIndex, so with 5 items index 4 gets
        // false.
        BalanceOpRow(
            op,
            index != state.items.lastIndex,
            onOpenDelivery,
        )
    }
}
