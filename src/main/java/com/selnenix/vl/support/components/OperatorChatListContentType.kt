/*
 * Returns what contentType yields for items[index], which may be null.
 */
package com.selnenix.vl.support.components

class OperatorChatListContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this@OperatorChatListContentType.contentType.invoke(items[index])
}
