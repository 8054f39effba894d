package com.selnenix.vl.courier.chat.components

/**
 * Always returns null, whatever item is passed in.
 */
internal object RequestNullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
