/*
 * Shows one active-job row in a lazy list by taking the summary at index and the current tick,
 * then passing both to ActiveJobCard, whose click reports that job's id through onOpenJob.
 */
package com.selnenix.vl.courier.active_jobs

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import com.selnenix.vl.CourierRequestSummaryDto

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LazyItemScope.ActiveJobItemContent(
    index: Int,
    items: List<CourierRequestSummaryDto>,
    nowTickState: MutableIntState,
    onOpenJob: (Int) -> Unit,
) {
    // The index must lie within items, or the lookup throws.
    val dto = items[index]
    // Reading intValue here ties this row to the shared tick, so the row recomposes on each tick
    // change.
    val nowMs = nowTickState.intValue
    ActiveJobCard(
        item = dto,
        nowTick = nowMs,
        onClick = { onOpenJob(dto.id) },
        modifier = Modifier
            .fillMaxWidth()
            .animateItemPlacement(),
    )
}
