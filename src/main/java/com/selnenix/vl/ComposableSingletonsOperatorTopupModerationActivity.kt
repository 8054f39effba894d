/*
 * Holds fixed Russian-language Compose fragments for an operator top-up moderation screen as
 * values of one object, so each lambda is built once and can be passed into slots. The fragments
 * are button labels, dialog titles, a field label, a refresh icon and a warning card. Those typed
 * as RowScope extensions fit row-scoped content such as button bodies. Untyped ones take no
 * receiver and suit title, label or icon slots. The card content is a ColumnScope extension.
 */
package com.selnenix.vl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.profile.components.ProfileColors
import com.selnenix.vl.profile.components.ProfileIconBadge

object ComposableSingletonsOperatorTopupModerationActivity {
    /**
     * The RowScope receiver makes this lambda match row-scoped content slots; the text itself
     * ignores the receiver.
     */
    internal val confirmButtonText: @Composable RowScope.() -> Unit = { Text("Подтвердить") }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

    /**
     * This has no receiver, unlike the button labels, and sets its colour from
     * ProfileColors.textPrimary rather than inheriting it.
     */
    internal val confirmTitle = @Composable { Text("Подтвердить поступление", color = ProfileColors.textPrimary) }

    internal val rejectButtonText: @Composable RowScope.() -> Unit = { Text("Отклонить") }

    /**
     * Same label as cancelButtonText, kept as a separate value.
     */
    internal val dismissButtonText: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val paymentNotReceivedTitle = @Composable { Text("Оплата не пришла", color = ProfileColors.textPrimary) }

    /**
     * The label marks the reason as optional.
     */
    internal val reasonLabel = @Composable { Text("Причина (необязательно)") }

    /**
     * White tint assumes a dark or coloured background; the content description gives screen
     * readers a label for the icon.
     */
    internal val refreshIcon = @Composable { Icon(Icons.Filled.Refresh, contentDescription = "Обновить", tint = Color.White) }

    internal val retryButtonText: @Composable RowScope.() -> Unit = { Text("Повторить") }

    /**
     * The warning tells the operator to check their bank, since crystals are credited only after
     * confirmation.
     */
    internal val profileCardContent: @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The 32.dp badge holds a 17.dp icon, top-aligned with the text beside it.
            ProfileIconBadge(icon = Icons.Default.Warning, tint = ProfileColors.warning, size = 32.dp, iconSize = 17.dp)
            Text("Проверьте фактическое поступление денег в своём банке. Кристаллы начислятся только после подтверждения.", color = ProfileColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }

    internal val confirmReceiptButtonText: @Composable RowScope.() -> Unit = { Text("Подтвердить поступление", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }

    /**
     * Same 14.sp size as the confirm label but without SemiBold weight.
     */
    internal val paymentNotReceivedButtonText: @Composable RowScope.() -> Unit = { Text("Оплата не пришла", fontSize = 14.sp) }
}
