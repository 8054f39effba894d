/*
 * Maps a list index to the content type that contentType returns for the entry at that index.
 */
package com.selnenix.vl.carpool.responses.components

private class ItemsContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
