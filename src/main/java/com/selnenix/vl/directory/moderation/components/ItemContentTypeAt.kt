/*
 * Maps an index to its item's content type, which may be null.
 */
package com.selnenix.vl.directory.moderation.components

internal class ItemContentTypeAt(
    private val items: List<Any?>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
