/*
 * Cold Boolean flow: each collect subscribes to the source again and reports whether modulesError
 * is set.
 */
package com.selnenix.vl

import com.selnenix.vl.home.HomeUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ModulesErrorFlow(
    private val source: Flow<HomeUiState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ModulesErrorCollector(collector))
    }
}
