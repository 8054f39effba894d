/*
 * Supplies the reorder drag handle. reorderHandle turns a long-press followed by a drag into
 * start, per-move vertical delta and end callbacks, and DragHandleIcon draws the grip.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

/** Ручка перетаскивания: long-press + drag; отмена жеста завершает перетаскивание так же, как его окончание. */
internal fun Modifier.reorderHandle(
    onStart: () -> Unit,
    onDelta: (Float) -> Unit,
    onEnd: () -> Unit,
): Modifier =
    pointerInput(Unit) {
        // Keyed on Unit, so the detector is not restarted on recomposition and keeps the callbacks
        // it first captured. Each move is consumed, so parents do not also scroll, and only its y
        // component is reported.
        detectDragGesturesAfterLongPress(
            onDragStart = { onStart() },
            onDragEnd = { onEnd() },
            onDragCancel = { onEnd() },
            onDrag = { change, drag ->
                change.consume()
                onDelta(drag.y)
            },
        )
    }

/**
 * The caller's modifier comes first, and then a fixed 22dp size is applied after it.
 */
@Composable
internal fun DragHandleIcon(modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.Filled.DragHandle,
        contentDescription = "Перетащить",
        modifier = modifier.size(22.dp),
        tint = StorefrontColors.textHint,
    )
}
