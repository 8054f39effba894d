/*
 * Maps an index to whatever contentType returns for items[index], null included.
 */
package com.selnenix.vl.support.components

class ChatDetailContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this@ChatDetailContentType.contentType.invoke(items[index])
}
