/*
 * Holds the storefront screen's state: loading, an error with a message, or loaded content.
 * Content carries the storefront data, finance details, unread counters, a saving flag and
 * activeSheet, which names the open sheet or is null when none is open.
 */
package com.selnenix.vl.food_seller.storefront

import com.selnenix.vl.FoodSellerFinanceRuleDto
import com.selnenix.vl.FoodSellerOrganizationFinanceDto
import com.selnenix.vl.FoodSellerStorefrontDto

sealed interface FoodSellerStorefrontUiState {
    data object Loading : FoodSellerStorefrontUiState
    data class Content(
        val storefront: FoodSellerStorefrontDto,
        val exists: Boolean,
        val finance: FoodSellerOrganizationFinanceDto?,
        val financeRule: FoodSellerFinanceRuleDto?,
        val newsUnread: Int,
        val notificationsUnread: Int,
        val nextOpeningText: String?,
        val isSaving: Boolean = false,
        val activeSheet: StorefrontSheet? = null
    ) : FoodSellerStorefrontUiState
    data class Error(val message: String) : FoodSellerStorefrontUiState
}
