package com.selnenix.vl.courier.chat.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.courier.chat.GroupedRequestItem

/**
 * The visibility scope is accepted but unused; only the item's date label is drawn.
 */
internal class RequestDateSeparatorContent(
    private val item: GroupedRequestItem.DateSeparator,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = DateChip(label = item.dateLabel)
}
