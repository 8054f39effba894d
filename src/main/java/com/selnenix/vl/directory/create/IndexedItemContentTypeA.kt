/*
 * Returns null for every index, but reading the item first still throws for an out-of-range index.
 */
package com.selnenix.vl.directory.create

private class IndexedItemContentTypeA(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
