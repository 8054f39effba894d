package com.selnenix.vl.carpool.feed.components

import com.selnenix.vl.carpool.CarpoolResponseDto

/**
 * Ключ элемента по индексу для Compose LazyListScope.items: вызывает `key` для `items[index]`.
 */
internal class ResponsesSectionItemKey(
    private val key: (CarpoolResponseDto) -> Any,
    private val items: List<CarpoolResponseDto>,
) : (Int) -> Any {
    /**
     * The index must lie within items. Compose requires the returned keys to be unique in the
     * list.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
