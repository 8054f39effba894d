package com.selnenix.vl.carpool.feed.components

import com.selnenix.vl.carpool.CarpoolRequestDto

/**
 * Ключ элемента по индексу для Compose LazyListScope.items: вызывает `key` для `items[index]`.
 */
internal class MySectionItemKey(
    private val key: (CarpoolRequestDto) -> Any,
    private val items: List<CarpoolRequestDto>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or this throws. Compose requires the returned keys to be
     * unique in the list.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
