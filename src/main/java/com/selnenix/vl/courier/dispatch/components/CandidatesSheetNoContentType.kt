/*
 * Ignores its argument and always returns null; the one object instance is shared by every caller.
 */
package com.selnenix.vl.courier.dispatch.components

import kotlin.jvm.internal.Lambda

object CandidatesSheetNoContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
