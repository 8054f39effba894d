package com.selnenix.vl.directory.create

private class IndexedItemContentTypeB(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Null for every item; an out-of-range index still throws on the read.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
