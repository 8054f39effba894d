/*
 * A key function that returns null for every item given.
 */
package com.selnenix.vl.profile.components

object BalanceHistoryItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
