/*
 * Maps a list index to the content type of that snapshot item.
 */
package com.selnenix.vl

private class PostItemContentType(
    private val contentTypeFor: (Any?) -> Any?,
    private val itemsSnapshot: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentTypeFor(itemsSnapshot[idx])
}
