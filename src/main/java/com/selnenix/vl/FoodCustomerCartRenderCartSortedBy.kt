package com.selnenix.vl

import kotlin.comparisons.compareValues

/** Orders map entries by ascending integer key. */
class FoodCustomerCartRenderCartSortedBy<T> : Comparator<Any?> {
    /**
     * Both arguments must be Map.Entry, otherwise the cast throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val ka = (a as Map.Entry<Int, *>).key
        val kb = (b as Map.Entry<Int, *>).key
        return compareValues(ka, kb)
    }
}
