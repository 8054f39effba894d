/*
 * Maps an index to the key the supplied function gives items[i].
 */
package com.selnenix.vl.courier.dispatch.components

class RequestListKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
