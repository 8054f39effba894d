package com.selnenix.vl.courier.components

private object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every input.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
