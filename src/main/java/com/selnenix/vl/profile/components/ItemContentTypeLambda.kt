/*
 * Turns an item content-type function into an index lookup; an out-of-range index throws.
 */
package com.selnenix.vl.profile.components

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
