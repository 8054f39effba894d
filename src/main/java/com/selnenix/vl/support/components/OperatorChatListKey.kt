/*
 * Turns an index into a key by applying key to items[index].
 */
package com.selnenix.vl.support.components

class OperatorChatListKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this@OperatorChatListKey.key.invoke(items[index])
}
