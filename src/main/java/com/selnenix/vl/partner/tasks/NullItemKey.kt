/*
 * A per-item function that returns null for every item it gets.
 */
package com.selnenix.vl.partner.tasks

internal class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
