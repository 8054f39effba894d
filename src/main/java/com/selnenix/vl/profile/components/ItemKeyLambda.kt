/*
 * Turns an item key function into an index lookup through items[index].
 */
package com.selnenix.vl.profile.components

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
