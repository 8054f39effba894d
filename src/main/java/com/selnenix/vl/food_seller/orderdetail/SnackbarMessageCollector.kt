/*
 * Shows each collected string as a snackbar, and because showSnackbar suspends until dismissal,
 * messages appear one after another.
 */
package com.selnenix.vl.food_seller.orderdetail

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
