package com.selnenix.vl.carpool.feed.components

// Default content type for list items: every item maps to null.
object MySectionNullKey : (Any?) -> Any? {
    /**
     * Holds no state, so this one shared instance can serve every list.
     */
    override fun invoke(item: Any?): Any? = null
}
