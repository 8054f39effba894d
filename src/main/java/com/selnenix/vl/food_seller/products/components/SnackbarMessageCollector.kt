/*
 * Shows each collected string as a snackbar. Because showSnackbar suspends until the snackbar is
 * dismissed, messages appear one at a time.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

private class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
