/*
 * Composes one row of a lazy list of support chats. It records whether the item scope and the
 * index changed, then either skips the group or builds an OperatorChatCard for the chat at that
 * index. The card's click action is an OperatorChatOpenAction held in the composer's remembered
 * slot. The same action object is therefore reused across recompositions until the callback or the
 * chat differs.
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

class OperatorChatItemContent(private val items: List<SupportChatDto>, private val onChatClick: Function1<Int, Unit>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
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
        // Flags 4 and 32 mean changed, and 2 and 16 mean unchanged; the card is composed unless
        // the masked flags equal 146 while skipping is allowed.
        if ((i and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, i, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val dto = this.items[index]
            composer.startReplaceGroup(2090602642)
            sourceInformation(composer, "C*249@10328L24,249@10288L65:SupportScreen.kt#3w42a9")
            sourceInformationMarkerStart(composer, -1872222616, "CC(remember):SupportScreen.kt#9igjgp")
            // Reuse the click action unless the callback or the chat changed.
            val zChanged = composer.changed(this.onChatClick) or composer.changed(dto)
            var rememberedValue: Any? = composer.rememberedValue()
            // An empty slot on first composition, or a changed input, creates a fresh action that
            // reports this chat's id.
            if (zChanged || rememberedValue === Composer.Empty) {
                rememberedValue = OperatorChatOpenAction(this.onChatClick, dto)
                composer.updateRememberedValue(rememberedValue)
            }
            val function0 = rememberedValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            OperatorChatCard(dto, function0, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        // Keeps the card already composed for this group as it is.
        composer.skipToGroupEnd()
    }
}
