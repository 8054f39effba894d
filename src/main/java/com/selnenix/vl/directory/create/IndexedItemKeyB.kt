package com.selnenix.vl.directory.create

private class IndexedItemKeyB(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * Same keying as IndexedItemKeyA: an out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
