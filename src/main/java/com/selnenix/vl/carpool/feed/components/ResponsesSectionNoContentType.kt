package com.selnenix.vl.carpool.feed.components

/**
 * Тип содержимого по умолчанию для Compose LazyListScope.items — соответствует
 * `contentType = { null }` (тип элемента отсутствует).
 */
internal object ResponsesSectionNoContentType : (Any?) -> Nothing? {
    /**
     * Returns the same null for every item, so no item has a distinct type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
