/*
 * Collects string messages from a flow and shows each one on the given snackbar host.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class PhotoCheckSnackbarCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so later messages wait their turn.
     */
    override suspend fun emit(value: String) {
        snackbar.showSnackbar(value)
    }
}
