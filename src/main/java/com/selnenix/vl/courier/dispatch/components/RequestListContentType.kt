/*
 * Maps an index to the content type of items[i]; out-of-range indexes throw.
 */
package com.selnenix.vl.courier.dispatch.components

class RequestListContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
