/*
 * Shows each emitted string as a snackbar, one at a time, because emit suspends until that
 * snackbar is dismissed.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
