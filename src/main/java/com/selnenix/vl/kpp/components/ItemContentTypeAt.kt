/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.selnenix.vl.kpp.components

import com.selnenix.vl.KppApplicationListItemDto

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<KppApplicationListItemDto>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
