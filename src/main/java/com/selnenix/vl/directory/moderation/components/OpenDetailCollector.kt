/*
 * Turns a flow of integer ids into calls of onOpenDetail, one call per emitted value.
 */
package com.selnenix.vl.directory.moderation.components

import kotlinx.coroutines.flow.FlowCollector

internal class OpenDetailCollector(
    private val onOpenDetail: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onOpenDetail(value)
    }
}
