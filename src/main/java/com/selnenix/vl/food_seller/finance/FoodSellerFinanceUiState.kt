/*
 * Models the finance screen as one of three sealed states: loading, an error with a message, or
 * content pairing possibly-null organization finance with its operation rows.
 */
package com.selnenix.vl.food_seller.finance

import com.selnenix.vl.FoodSellerOrganizationFinanceDto

sealed interface FoodSellerFinanceUiState {
    data object Loading : FoodSellerFinanceUiState
    data class Error(val message: String) : FoodSellerFinanceUiState
    data class Content(
        val finance: FoodSellerOrganizationFinanceDto?,
        val ops: List<FinanceOpUi>,
    ) : FoodSellerFinanceUiState
}
