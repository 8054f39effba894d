/*
 * Shows each collected string as a snackbar; emit suspends until showSnackbar returns, so messages
 * appear one after another.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
