package com.selnenix.vl.profile.components

// Default content type for every item: none.
private object NullItemKey : (Any?) -> Any? {
    /**
     * The Nothing? return type makes null the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
