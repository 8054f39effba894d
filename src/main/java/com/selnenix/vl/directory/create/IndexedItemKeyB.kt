package com.selnenix.vl.directory.create

private class IndexedItemKeyB(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Same keying as IndexedItemKeyA: an out-of-range p0 throws before key runs.
     */
    override fun invoke(p0: Int): Any {
        return key(p0, items[p0])
    }
}
