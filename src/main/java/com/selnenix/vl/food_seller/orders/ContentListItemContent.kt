/*
 * Draws one order card for a lazy list index. It turns the id-based open and quick-action
 * callbacks into no-argument lambdas bound to that order, and marks the card pending when the
 * state's pending action targets that order.
 */
package com.selnenix.vl.food_seller.orders

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selnenix.vl.food_seller.orders.components.OrderListCard

internal class ContentListItemContent(
    private val items: List<OrderCardUi>,
    private val state: FoodSellerOrdersUiState.Content,
    private val onOpenOrder: (Int) -> Unit,
    private val onCall: (String) -> Unit,
    private val onQuickAction: (Int, String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val ui = items[index]
        val isPending = state.pendingActionOrderId == ui.id
        // Remembered lambdas keep the same instance across recompositions until their keys change,
        // so the card gets stable callbacks.
        val onOpen = remember(onOpenOrder, ui) { { onOpenOrder(ui.id) } }
        val onQuick = remember(ui, onQuickAction) {
            {
                // Orders without a quick action ignore the tap
                val qa = ui.quickAction
                if (qa != null) {
                    onQuickAction(ui.id, qa.targetStatus)
                }
            }
        }
        OrderListCard(
            ui,
            isPending,
            onOpen,
            onCall,
            onQuick,
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
}
