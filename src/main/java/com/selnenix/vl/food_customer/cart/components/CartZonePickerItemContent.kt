/*
 * Draws one row of a delivery-zone picker list. For the zone at a given index it builds a label
 * from the zone title and a price text, both taken from string resources through context. The row
 * is selected when the zone id equals selectedId. Its click passes the zone id to onPick, and that
 * click lambda is kept in the composer across passes. Skipping follows the same dirty-bit check on
 * scope and index as the other picker rows.
 */
package com.selnenix.vl.food_customer.cart.components

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.R

class CartZonePickerItemContent(
    private val items: List<CourierDeliveryZoneDto>,
    private val context: Context,
    private val selectedId: Int?,
    private val onPick: (Int) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Example: dirty 0x92 (scope and index unchanged, with 0x80 arriving in changed) skips the
        // row. Dirty 0xA2 from a changed index masks to 0x82, so the row is drawn.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1
                , "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        val z: CourierDeliveryZoneDto = items.get(index)
        composer.startReplaceGroup(-1644585293)
        sourceInformation(composer, "C*157@6202L19,154@6044L200:CartSheets.kt#5wxfej")
        // A null title becomes an empty string after orEmpty. So null, "" and "  " all fall back
        // to the default zone title, while " North " becomes "North".
        val title: String = z.title?.trim().orEmpty().ifBlank {
                context.getString(R.string.courier_zone_title_default)
            }
        // With no previewError, previewPriceTokens is shown, and a null amount is shown as 0. Any
        // non-blank error replaces the price with the "need details" text.
        val priceStr: String = if (z.previewError.isNullOrBlank()) context.getString(
                R.string.food_customer_delivery_zone_price,
                z.previewPriceTokens ?: 0,
            ) else context.getString(R.string.food_customer_delivery_zone_need_details)
        val label: String = "$title — $priceStr"
        val zid: Int = z.id
        // A null selectedId leaves every zone unselected.
        val zoneSelected: Boolean = selectedId != null && (zid == selectedId)
        sourceInformationMarkerStart(composer, -1577052564, "CC(remember):CartSheets.kt#9igjgp")
        // The zone is compared with changed rather than changedInstance, so an equal zone keeps
        // the stored lambda. The lambda reads z.id when clicked.
        val invalid: Boolean = composer.changed(onPick) or composer.changed(z)
        var onClick: Any? = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = { onPick(z.id) }
            composer.updateRememberedValue(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        val onClickFn = onClick as () -> Unit
        sourceInformationMarkerEnd(composer)
        // The row is run on this item's composer through its compiled (Composer, Int) form.
        val row: @Composable () -> Unit = { SelectableRow(label, zoneSelected, onClickFn) }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
