package com.selnenix.vl.carpool.verification.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Стиль отображения статуса: иконка, цвет иконки, фон, рамка и строковый ресурс
 * подсказки [hintRes].
 */
internal data class StatusStyle(
    val icon: ImageVector,
    val tint: Color,
    val background: Color,
    val border: Color,
    val hintRes: Int,
)
