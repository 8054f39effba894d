/*
 * One action with a label and kind; targetStatus defaults to null.
 */
package com.selnenix.vl.food_seller.orderdetail

data class QuickAction(
    val label: String,
    val kind: QuickActionKind,
    val targetStatus: String? = null,
)
