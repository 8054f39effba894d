/*
 * Same index-to-item adapter, but feeding contentType instead. Example: index 2 reads items[2] and
 * returns contentType(items[2]). An index outside the list makes List.get throw.
 */
package com.selnenix.vl.courier.dispatch.components

import kotlin.jvm.internal.Lambda

class CandidatesSheetContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items.get(index))
    }
}
