/*
 * Draws one job history row for a lazy list, with a staggered slide-and-fade entrance. The list
 * calls invoke with its item scope and an index into items. A launched effect sets a hidden flag
 * to true after a delay based on the index. AnimatedVisibility then plays the entrance, and
 * tapping the card passes the row's id to onOpenJob.
 */
package com.selnenix.vl.courier.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.selnenix.vl.CourierRequestSummaryDto
import kotlinx.coroutines.delay

internal class CourierJobHistoryItemContent(
    private val items: List<CourierRequestSummaryDto>,
    private val columnScope: ColumnScope,
    private val onOpenJob: (Int) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Being saveable, the flag stays true once set, so a restored row does not replay its
        // entrance.
        val visible = rememberSaveable { mutableStateOf(false) }
        
        // Staggered animation effect
        LaunchedEffect(Unit) {
            // Rows appear 40 ms apart by index, so row 10 and later rows wait 400 ms.
            delay(minOf(index, 10) * 40L)
            visible.value = true
        }

        val animatedVisible = visible.value

        // The slide starts a third of the row's height lower, so a 90 px row starts 30 px down.
        val enter = slideInVertically(tween(200)) { it / 3 }.plus(fadeIn(tween(200)))

        val placement = itemScope.run {
            // This only compiles inside LazyItemScope, so it is built through itemScope and
            // animates moves when rows reorder.
            Modifier.animateItemPlacement()
        }
        columnScope.AnimatedVisibility(
            visible = animatedVisible,
            modifier = placement,
            enter = enter,
        ) {
            val onClick = remember(onOpenJob, dto) { { onOpenJob(dto.id) } }
            HistoryOrderCard(dto, onClick)
        }
    }
}
