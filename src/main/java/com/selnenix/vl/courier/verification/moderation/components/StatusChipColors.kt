package com.selnenix.vl.courier.verification.moderation.components

import androidx.compose.ui.graphics.Color

/**
 * Holds a status chip's two colors, fg and bg, as one value that compares by content.
 */
data class StatusChipColors(val fg: Color, val bg: Color)
