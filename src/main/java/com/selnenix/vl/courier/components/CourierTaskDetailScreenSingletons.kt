/*
 * Defines shared top-level composable lambdas for the task detail screen: two 17 dp status icons,
 * a repeat-button label and a self-contained goal-completed badge. Being top-level vals, each is a
 * single instance reused by every caller. The icons take their tints from CourierColors, while the
 * badge uses its own literal color.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Same size and icon as the check used in goalCompletedRow, but smaller and tinted with the
 * success color instead of a literal.
 */
internal val successCheckIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.CheckCircle,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
        tint = CourierColors.success
    )
}

/**
 * Differs from successCheckIcon only in the icon and the secondary text tint, so both line up at
 * 17 dp when shown side by side.
 */
internal val eventNoteIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.EventNote,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
        tint = CourierColors.textSecondary
    )
}

/**
 * Identical to shiftsRepeatButtonContent but a separate value, so editing one label leaves the
 * other screen unchanged.
 */
internal val taskDetailRepeatButtonContent: @Composable RowScope.() -> Unit = {
    Text("Повторить", fontWeight = FontWeight.SemiBold)
}

/**
 * Unlike the RowScope lambdas, this builds its own Row with padding, so it can be placed in any
 * composable slot with no receiver.
 */
internal val goalCompletedRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and the text below repeat the same literal color, so a change to one should be
        // matched in the other to keep the badge uniform.
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color(0xFFBAE6FD)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Цель выполнена",
            color = Color(0xFFBAE6FD),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
