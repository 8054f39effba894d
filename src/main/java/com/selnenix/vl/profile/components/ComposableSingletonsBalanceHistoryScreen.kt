/*
 * Holds fixed composable slot contents for the balance history screen: the top-up button body, a
 * refresh icon and a retry label. Each is a top-level value, so every caller passes the same
 * lambda instance. The two button bodies take a RowScope receiver to fit a Button's content slot,
 * while the refresh icon takes no receiver.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Icon and label share ProfileColors.info so they read as one action, with a 6.dp spacer between
 * them. The icon has a null contentDescription because the text beside it already names the
 * action.
 */
internal val balanceTopUpButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ProfileColors.info
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "Пополнить баланс",
            color = ProfileColors.info,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
}

/**
 * Unlike the top-up icon, this one has a contentDescription because no visible text sits beside
 * it.
 */
internal val balanceRefreshIcon: @Composable (() -> Unit) = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Обновить",
            tint = ProfileColors.textSecondary
        )
}

internal val balanceRetryButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Повторить")
}
