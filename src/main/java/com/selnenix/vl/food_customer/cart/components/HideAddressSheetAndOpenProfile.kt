/*
 * Clears the address-sheet flag first, then calls onOpenProfile, in that order.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.runtime.MutableState

internal suspend fun hideAddressSheetAndOpenProfile(
    showAddressSheet: MutableState<Boolean>,
    onOpenProfile: () -> Unit,
) {
    showAddressSheet.value = false
    onOpenProfile()
}
