/*
 * Holds the three fixed colors of the home header and builds a vertical brush from them, running
 * top to bottom in declaration order.
 */
package com.selnenix.vl.home

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal object HomeBrand {
    /** Верхняя «шапка» главной: сине-голубой градиент. */
    val headerGradientStart: Color = Color(0xFF1E3A8A)
    val headerGradientMid: Color = Color(0xFF1D4ED8)
    val headerGradientEnd: Color = Color(0xFF3B82F6)

    /**
     * A new Brush is built on each call, and its stops are spread evenly because no offsets are
     * given.
     */
    fun headerGradient(): Brush = Brush.verticalGradient(
        colors = listOf(headerGradientStart, headerGradientMid, headerGradientEnd),
    )
}
