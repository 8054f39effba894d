package com.selnenix.vl.profile.components

// Reads the item at the index but never assigns a content type.
private class IndexedNullKey(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The lookup still throws for an out-of-range index before null is returned.
     */
    override fun invoke(index: Int): Any? = null.also {
        items[index]
    }
}
