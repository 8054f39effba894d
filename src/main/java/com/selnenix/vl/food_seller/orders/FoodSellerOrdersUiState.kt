/*
 * Models the orders screen as one of three states: loading, an error with a message, or content
 * holding tabs, the selected tab, query, stats and sections.
 */
package com.selnenix.vl.food_seller.orders

sealed interface FoodSellerOrdersUiState {
    data object Loading : FoodSellerOrdersUiState

    data class Error(val message: String) : FoodSellerOrdersUiState

    data class Content(
        val orgName: String,
        val storefrontTitle: String,
        val tabs: List<OrderTabUi>,
        val selectedTab: OrderTab,
        val query: String,
        val stats: OrderStatsUi,
        val sections: List<OrderSectionUi>,
        /** Заголовок пустого состояния. */
        val emptyTitle: String?,
        /** Подсказка пустого состояния. */
        val emptyHint: String?,
        val isRefreshing: Boolean = false,
        /** id заказа, для которого идёт операция. */
        val pendingActionOrderId: Int? = null,
    ) : FoodSellerOrdersUiState {
        /**
         * Only sections decide emptiness, so content with tabs and stats but no sections still
         * counts as empty.
         */
        val isEmpty: Boolean get() = sections.isEmpty()
    }
}
