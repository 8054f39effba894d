/*
 * Draws one operator chat card in a lazy list: the item at index is cast to SupportChatDto and
 * passed to OperatorChatCard with a click handler that calls onChatClick with the chat id. The
 * handler is stored in the composition and reused, so the card gets the same lambda instance until
 * onChatClick or the chat changes. The item is skipped outright when scope and index are both
 * unchanged.
 */
package com.selnenix.vl.support.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnenix.vl.support.SupportChatDto

class OperatorChatListContent(
    private val items: List<Any>,
    private val onChatClick: (Int) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        @Suppress("NAME_SHADOWING") var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        if (changed and 6 == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // If index changed, 32 is set instead of 16, so changed and 147 cannot equal 146 and the
        // card is redrawn.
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
            val chat = items[index] as SupportChatDto
            composer.startReplaceGroup(2090602642)
            sourceInformation(composer, "C*254@10627L24,254@10587L65:SupportScreen.kt#3w42a9")
            sourceInformationMarkerStart(composer, -1872222616, "CC(remember):SupportScreen.kt#9igjgp")
            // Uses or rather than ||, so composer.changed runs for both arguments every time, even
            // when the first already reports a change.
            val invalid = composer.changed(onChatClick) or composer.changed(chat)
            val it = composer.rememberedValue()
            @Suppress("UNCHECKED_CAST")
            val onClick = if (invalid || it === Composer.Empty) {
                val value = { onChatClick(chat.id) }
                composer.updateRememberedValue(value)
                value
            } else {
                it as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            OperatorChatCard(chat, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
