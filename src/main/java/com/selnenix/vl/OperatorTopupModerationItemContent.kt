package com.selnenix.vl

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.selnenix.vl.auth.AuthRepository
import java.time.ZoneId

// One card per top-up; the click handler is remembered per (onOpen, topup) pair.
internal fun LazyListScope.operatorTopupModerationItems(
    items: List<AuthRepository.AdminOperatorTopup>,
    zoneId: ZoneId,
    onOpen: (AuthRepository.AdminOperatorTopup) -> Unit
) {
    // No key is passed, so slots follow list position; remember still rebuilds the handler when a
    // slot's topup changes.
    items(items) { topup ->
        AdminOperatorTopupCard(
            topup,
            zoneId,
            remember(onOpen, topup) { { onOpen(topup) } }
        )
    }
}
