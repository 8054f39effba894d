/*
 * Collects string messages from a flow and shows each one on the given snackbar host.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class RequestSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * Each message suspends collection until its snackbar is dismissed.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
