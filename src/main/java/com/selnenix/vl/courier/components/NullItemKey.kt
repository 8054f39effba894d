package com.selnenix.vl.courier.components

// Default content type for lazy list items: no type.
private object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
