/*
 * Display style for a history status: label text plus the text and container colors used to draw
 * it.
 */
package com.selnenix.vl.courier.components

import androidx.compose.ui.graphics.Color

data class HistoryStatusStyle(
    val label: String,
    val textColor: Color,
    val containerColor: Color,
)
