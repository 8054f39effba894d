/*
 * Carries one organization finance operation with its amount change and resulting debt.
 */
package com.selnenix.vl

data class FoodSellerOrgFinanceOpDto(
    val id: Int,
    val createdAt: String,
    val kind: String,
    val description: String,
    val delta: Int,
    val debtAfter: Int
)
