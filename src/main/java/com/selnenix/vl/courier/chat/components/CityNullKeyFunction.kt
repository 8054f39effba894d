package com.selnenix.vl.courier.chat.components

/**
 * Ignores its argument and always returns null, for any item.
 */
internal object CityNullKeyFunction : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
