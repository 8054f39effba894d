/*
 * Draws one chat message row of a lazy list: it reads the item at the given index, treats it as a
 * SupportMessageDto and hands it with onPhotoClick to MessageBubble. Before drawing, it records in
 * changed whether scope and index differ from the last composition, and it skips the whole item
 * when both are unchanged.
 */
package com.selnenix.vl.support.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnenix.vl.support.SupportMessageDto

class ChatDetailContent(
    private val items: List<Any>,
    private val onPhotoClick: (String) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        @Suppress("NAME_SHADOWING") var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Bits 4 or 2 mark scope as changed or unchanged, and 32 or 16 below do the same for
        // index, but only when the caller left those bits empty.
        if (changed and 6 == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 0x30 == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // Skip recomposition when neither the scope nor the index changed
        if (changed and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws ClassCastException if items holds anything other than a SupportMessageDto at
            // this index.
            val msg = items[index] as SupportMessageDto
            composer.startReplaceGroup(1590868386)
            sourceInformation(composer, "C*396@16165L51:SupportScreen.kt#3w42a9")
            MessageBubble(msg, onPhotoClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
