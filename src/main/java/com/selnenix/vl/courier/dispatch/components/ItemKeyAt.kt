/*
 * Turns a key function that works on items into a lookup by index.
 */
package com.selnenix.vl.courier.dispatch.components

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
