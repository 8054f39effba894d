/*
 * Renders one lazy-list row by index. It fetches the application item and draws a KppCard with the
 * current state's organization map. A click on the card asks the view model to open that item's
 * detail.
 */
package com.selnenix.vl.kpp.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.selnenix.vl.KppApplicationListItemDto
import com.selnenix.vl.kpp.KppUiState
import com.selnenix.vl.kpp.KppViewModel

// ── Содержимое элемента списка: карточка заявки ───────────────────────────────
private class ItemContent(
    private val items: List<KppApplicationListItemDto>,
    private val state: KppUiState,
    private val vm: KppViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val event = items[i]
        val organizationsById = state.organizationsById
        KppCard(
            event = event,
            organizationsById = organizationsById,
            onClick = { vm.openDetail(event) },
        )
    }
}
