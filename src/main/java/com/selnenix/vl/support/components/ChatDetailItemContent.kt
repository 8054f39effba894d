/*
 * Composes one row of a lazy list of support messages. It first records whether the item scope and
 * the index changed, then either skips the group or composes a MessageBubble for the message at
 * that index, passing the photo click callback through unchanged. Trace events wrap the work only
 * while tracing is on.
 */
package com.selnenix.vl.support.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnenix.vl.support.SupportMessageDto

class ChatDetailItemContent(private val items: List<SupportMessageDto>, private val onPhotoClick: Function1<Any, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var i = changed
        // Mark whether the item scope and the index changed since the last composition.
        if ((changed and 6) == 0) {
            i = (if (composer.changed(scope)) 4 else 2) or i
        }
        if ((changed and 48) == 0) {
            i = i or if (composer.changed(index)) 32 else 16
        }
        // Flags 4 and 32 mean changed, and 2 and 16 mean unchanged; the bubble is composed unless
        // the masked flags equal 146 while skipping is allowed.
        if ((i and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, i, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // An index outside items throws IndexOutOfBoundsException.
            val dto = this.items[index]
            composer.startReplaceGroup(-581333292)
            sourceInformation(composer, "C*381@15329L51:SupportScreen.kt#3w42a9")
            MessageBubble(dto, this.onPhotoClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Nothing changed and skipping is allowed, so the output already composed for this group
        // is kept.
        composer.skipToGroupEnd()
    }
}
