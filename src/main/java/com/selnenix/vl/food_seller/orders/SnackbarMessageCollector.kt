/*
 * Shows each collected string as a snackbar.
 */
package com.selnenix.vl.food_seller.orders

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until the snackbar is dismissed, so the next value is not shown
        // until this one is gone.
        snackbarHostState.showSnackbar(value)
    }
}
