/*
 * Draws one RequestCard for each lazy-list index, holding the list and the click callback so an
 * instance can serve as item content.
 */
package com.selnenix.vl.courier.my_requests

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selnenix.vl.CourierRequestSummaryDto

class ItemContentLambda(
    private val items: List<CourierRequestSummaryDto>,
    private val onRequestClick: Function1<Int, Unit>,
) {

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index is read directly, so it must lie within items or this throws.
        val request = items[index]
        // A click reports the request id, not the index; with(scope) is needed because
        // animateItemPlacement is a LazyItemScope extension.
        RequestCard(
            dto = request,
            onClick = { onRequestClick(request.id) },
            modifier = with(scope) { Modifier.fillMaxWidth().animateItemPlacement() },
        )
    }
}
