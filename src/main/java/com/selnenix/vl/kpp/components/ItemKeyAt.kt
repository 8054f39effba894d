/*
 * Maps a list index to a key by applying the key function to the item at that index.
 */
package com.selnenix.vl.kpp.components

import com.selnenix.vl.KppApplicationListItemDto

/**
 * Ключ элемента ленты по его индексу.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<KppApplicationListItemDto>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
