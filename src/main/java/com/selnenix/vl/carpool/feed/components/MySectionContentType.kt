package com.selnenix.vl.carpool.feed.components

import com.selnenix.vl.carpool.CarpoolRequestDto

/**
 * Тип содержимого по индексу для Compose LazyListScope.items: вызывает `contentType`
 * для `items[index]`.
 */
internal class MySectionContentType(
    private val contentType: (CarpoolRequestDto) -> Any?,
    private val items: List<CarpoolRequestDto>,
) : (Int) -> Any? {
    /**
     * Items returning equal types can reuse each other's composition. Null means the item has no
     * type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
