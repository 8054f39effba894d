/*
 * Turns each HomeUiState into true when modulesError is non-null, else false, and emits that
 * downstream.
 */
package com.selnenix.vl

import com.selnenix.vl.home.HomeUiState
import kotlinx.coroutines.flow.FlowCollector

internal class ModulesErrorCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<HomeUiState> {

    override suspend fun emit(value: HomeUiState) {
        collector.emit(value.modulesError != null)
    }
}
