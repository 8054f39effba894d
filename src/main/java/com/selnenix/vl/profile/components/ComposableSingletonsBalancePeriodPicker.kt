/*
 * Supplies shared slot contents for the balance period picker: a cancel label and two
 * month-navigation arrows. Both arrows use one auto-mirrored right-arrow icon, so they flip with
 * layout direction.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена",
                color = ProfileColors.textSecondary
            )
}

/**
 * The same right arrow is rotated 180 degrees so it points left in left-to-right layouts. In
 * right-to-left layouts, mirroring and rotation combine and it points right.
 */
internal val previousMonthIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Предыдущий месяц",
                modifier = Modifier.rotate(180f),
                tint = ProfileColors.textPrimary
            )
}

internal val nextMonthIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Следующий месяц",
                tint = ProfileColors.textPrimary
            )
}
