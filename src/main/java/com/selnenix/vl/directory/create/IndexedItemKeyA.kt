package com.selnenix.vl.directory.create

private class IndexedItemKeyA(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The key is built from the index and its item; index must lie within items.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
