package com.selnenix.vl.directory.create

private class IndexedItemKeyA(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The key is built from the index and its item; p0 must index into items.
     */
    override fun invoke(p0: Int): Any {
        return key(p0, items[p0])
    }
}
