package com.selnenix.vl.courier.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

/**
 * Animates the scroll position to the pixel offset currently stored in notificationsSectionY,
 * suspending until it finishes.
 */
suspend fun scrollToNotificationsSection(
    scrollState: ScrollState,
    notificationsSectionY: MutableState<Int>,
) {
    scrollState.animateScrollTo(notificationsSectionY.value)
}
