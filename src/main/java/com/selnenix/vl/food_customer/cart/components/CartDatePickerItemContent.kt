/*
 * Draws one row of a date picker list. For a given list index it looks up the date, gets its text
 * from labelFor, marks it selected when it equals selected, and shows it as a SelectableRow whose
 * click passes that date to onPick. A lazy list calls invoke once per index, on that item's
 * composer. The click lambda is kept in the composer, so the same object is reused until onPick or
 * the date changes.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.LocalDate

class CartDatePickerItemContent(
    private val items: List<LocalDate>,
    private val labelFor: (LocalDate) -> String,
    private val selected: LocalDate?,
    private val onPick: (LocalDate) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // Bits 0x6 of changed hold what the caller already knows about scope. Only when they are
        // zero is scope compared here, adding 0x4 if it changed or 0x2 if not. The index uses bits
        // 0x30 the same way, with 0x20 and 0x10.
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Example: with 0x80 set in changed and both scope and index unchanged, dirty is 0x92, so
        // the row is skipped when the composer allows it. A new index gives 0xA2, which masks to
        // 0x82, so the row is drawn.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1
                , "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // An index outside items throws, because List.get checks its bounds.
        val d: LocalDate = items.get(index)
        composer.startReplaceGroup(490662463)
        sourceInformation(composer, "C*78@3299L16,75@3150L188:CartSheets.kt#5wxfej")
        val label: String = labelFor(d)
        val isSelected: Boolean = d == selected
        sourceInformationMarkerStart(composer, -1369640904, "CC(remember):CartSheets.kt#9igjgp")
        val invalid: Boolean = composer.changed(onPick) or composer.changedInstance(d)
        var onClick: Any? = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = { onPick(d) }
            composer.updateRememberedValue(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onClickFn = onClick as () -> Unit
        sourceInformationMarkerEnd(composer)
        // The row is run on this item's composer through its compiled (Composer, Int) form.
        val row: @Composable () -> Unit = { SelectableRow(label, isSelected, onClickFn) }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
