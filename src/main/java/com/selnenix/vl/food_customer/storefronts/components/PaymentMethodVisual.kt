/*
 * Groups a payment method's key, display label and icon together.
 */
package com.selnenix.vl.food_customer.storefronts.components

import androidx.compose.ui.graphics.vector.ImageVector

private class PaymentMethodVisual(
    val key: String,
    val label: String,
    val icon: ImageVector,
)
