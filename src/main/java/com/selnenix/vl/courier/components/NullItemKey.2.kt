package com.selnenix.vl.courier.components

/**
 * Ignores its argument and returns null for every input.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
