/*
 * Carries an organization's token balance, postpay settings and available amounts as immutable
 * values.
 */
package com.selnenix.vl

data class FoodSellerOrganizationFinanceDto(
    val organizationId: Int,
    val tokens: Int,
    val postpayEnabled: Boolean,
    val postpayLimit: Int,
    val postpayDebt: Int,
    val creditAvailable: Int,
    val totalAvailableForOrgServices: Int
)
