package com.selnenix.vl.directory.create

private class IndexedItemContentTypeB(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Null for every item; an out-of-range p0 still throws on the read.
     */
    override fun invoke(p0: Int): Any? {
        items[p0]
        return null
    }
}
