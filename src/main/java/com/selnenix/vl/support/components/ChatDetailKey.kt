/*
 * Maps an index to a key by calling key on items[index].
 */
package com.selnenix.vl.support.components

class ChatDetailKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this@ChatDetailKey.key.invoke(items[index])
}
