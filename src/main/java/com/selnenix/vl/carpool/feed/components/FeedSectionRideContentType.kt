/*
 * Maps an index to its item's content type via the given function.
 */
package com.selnenix.vl.carpool.feed.components

class FeedSectionRideContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
