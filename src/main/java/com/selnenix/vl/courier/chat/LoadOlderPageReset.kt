/*
 * Clears the older-page loading flag when the state is Content; other states stay unchanged.
 */
package com.selnenix.vl.courier.chat

internal class LoadOlderPageReset(
    private val model: CityChatViewModel,
) {
    fun reset() {
        val cur = model._uiState.value as? CityChatUiState.Content ?: return
        model._uiState.value = cur.copy(isLoadingOlderPage = false)
    }
}
