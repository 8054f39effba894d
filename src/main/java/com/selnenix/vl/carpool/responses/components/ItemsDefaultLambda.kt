/*
 * A function that returns null for every item it is given.
 */
package com.selnenix.vl.carpool.responses.components

private class ItemsDefaultLambda : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
