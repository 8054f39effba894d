package com.selnenix.vl.courier.components

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes no events, so pointer input reaches other handlers.
 */
suspend fun PointerInputScope.holdOverlayPointerInput() {
    // Intentionally empty pointer handler.
}
