/*
 * Key function that maps every item, including null, to null.
 */
package com.selnenix.vl.directory.moderation.components

internal data object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
