/*
 * Predicate that is true only for an Activity instance; null yields false.
 */
package com.selnenix.vl

import android.app.Activity

object IsActivityFilter : Function1<Any?, Boolean> {
    override fun invoke(candidate: Any?): Boolean = candidate is Activity
}
