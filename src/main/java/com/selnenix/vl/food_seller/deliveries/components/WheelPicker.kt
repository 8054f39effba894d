/*
 * Shows a list of strings as a three-row snapping wheel whose middle row sits on a tinted band. A
 * LazyColumn with a snap fling behaviour moves the rows. Two long-running effects watch its scroll
 * state: one ticks haptically as the centred row changes, and one passes the centred index to
 * onSelected once motion stops. The parent owns the selection, and selectedIndex only positions
 * the list at the start and when the item count changes.
 */
package com.selnenix.vl.food_seller.deliveries.components

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

private const val VISIBLE_ROWS = 3
internal val ROW_HEIGHT = 44.dp

@Composable
fun WheelPicker(
    items: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    selectedColor: Color = StorefrontColors.info,
    unselectedColor: Color = StorefrontColors.textSecondary,
    backgroundColor: Color = StorefrontColors.info.copy(alpha = 0.1f),
) {
    // Besides showing nothing, this guard keeps the coerceIn(0, items.lastIndex) calls below
    // valid, since a lastIndex of -1 would make that range throw.
    if (items.isEmpty()) return

    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceIn(0, items.lastIndex))
    val snapBehavior = rememberSnapFlingBehavior(lazyListState = listState)
    val density = LocalDensity.current
    val rowHeightPx = with(density) { ROW_HEIGHT.toPx() }
    val view = LocalView.current

    // Held as updated state so the effects below, which are keyed only on the list state and size,
    // see the newest callback and selection without restarting.
    val latestOnSelected by rememberUpdatedState(onSelected)
    val latestSelectedIndex by rememberUpdatedState(selectedIndex)

    // Runs on first composition and whenever the item count changes, recentring on the clamped
    // selection; a changed selectedIndex alone does not move the wheel.
    LaunchedEffect(items.size) {
        listState.scrollToItem(selectedIndex.coerceIn(0, items.lastIndex))
    }

    // Tick haptically whenever the row under the highlight changes.
    LaunchedEffect(listState) {
        // A value of -1 means nothing has been seen yet, so the first emission sets the baseline
        // without a tick.
        var previousCenterIndex = -1
        snapshotFlow {
            // Past half a row of scroll offset, the next item is the centered one.
            val offset = if (listState.firstVisibleItemScrollOffset > rowHeightPx / 2) 1 else 0
            (listState.firstVisibleItemIndex + offset).coerceIn(0, items.lastIndex)
        }.collect { centerIndex ->
            if (previousCenterIndex != -1 && centerIndex != previousCenterIndex) {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
            previousCenterIndex = centerIndex
        }
    }

    // Report the centered row once scrolling has settled.
    LaunchedEffect(listState, items.size) {
        snapshotFlow { listState.isScrollInProgress }.collect { isScrolling ->
            if (!isScrolling) {
                // Example: with a 44 dp row at density 2, rowHeightPx is 88, so an offset of 50 px
                // counts the next item as centred.
                val offset = if (listState.firstVisibleItemScrollOffset > rowHeightPx / 2) 1 else 0
                val centerIndex = (listState.firstVisibleItemIndex + offset).coerceIn(0, items.lastIndex)
                // This also fires when the wheel is first idle, before any scroll: a selectedIndex
                // of 7 with five items is shown as index 4, and 4 is reported back.
                if (centerIndex != latestSelectedIndex) {
                    latestOnSelected(centerIndex)
                }
            }
        }
    }

    Box(
        modifier = modifier.height(ROW_HEIGHT * VISIBLE_ROWS),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the list so it stays behind the rows, filling the middle of the three
        // slots.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(ROW_HEIGHT)
                .clip(RoundedCornerShape(10.dp))
                .background(backgroundColor)
        )

        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(vertical = ROW_HEIGHT),
            flingBehavior = snapBehavior,
        ) {
            itemsIndexed(items) { index, item ->
                val isSelected = index == listState.firstVisibleItemIndex
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ROW_HEIGHT),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = item,
                        color = if (isSelected) selectedColor else unselectedColor,
                        fontSize = if (isSelected) 18.sp else 16.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
