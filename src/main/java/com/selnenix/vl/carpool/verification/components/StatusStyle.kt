package com.selnenix.vl.carpool.verification.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Стиль отображения статуса: иконка, цвет иконки, фон, рамка и строковый ресурс
 * подсказки [hintRes].
 */
private data class StatusStyle(
    val icon: ImageVector,
    val iconTint: Color,
    val bgColor: Color,
    val borderColor: Color,
    val hintRes: Int,
)
