/*
 * Renders one moderation queue entry as a clickable card with 10 dp of spacing below it.
 */
package com.selnenix.vl.directory.moderation.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.DirectoryModerationListingDto

@Composable
internal fun LazyItemScope.DirectoryModerationQueueItem(
    item: DirectoryModerationListingDto,
    onOpenDetail: (Int) -> Unit,
) {
    QueueCard(
        listing = item,
        onClick = { onOpenDetail(item.id) },
    )
    // Added after every card, including the last one.
    Spacer(modifier = Modifier.height(10.dp))
}
