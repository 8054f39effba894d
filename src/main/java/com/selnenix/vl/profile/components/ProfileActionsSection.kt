/*
 * Renders two profile cards, one with password actions and one with a logout row. The password
 * card reads the nullable hasPassword flag to choose its subtitle, the main row's title and
 * callback, and whether a second forgot-password row appears. Only false counts as no password, so
 * null and true give the same layout. Both public composables pass !isLoading down as the enabled
 * flag, so no row reacts to taps while loading.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * hasPassword has three states: false gives a subtitle and a single row wired to onForgotPassword,
 * while true or null give no subtitle and two rows, change and forgot.
 */
@Composable
fun ProfilePasswordContent(
    isLoading: Boolean,
    onChangePassword: () -> Unit,
    hasPassword: Boolean? = null,
    onForgotPassword: () -> Unit = {},
) {
    ProfileCard {
        ProfileCardHeader(
            icon = Icons.Outlined.Security,
            title = "Пароль",
            subtitle = if (hasPassword == false) "Пароль для сайта не создан" else null,
            verticalPadding = 10.dp,
        )
        ProfileDivider()
        // Without a site password, the create action uses onForgotPassword.
        ProfileNavRow(
            icon = Icons.Default.Lock,
            title = if (hasPassword == false) "Создать пароль для сайта" else "Изменить пароль",
            onClick = if (hasPassword == false) onForgotPassword else onChangePassword,
            enabled = !isLoading,
        )
        // Skipped only when hasPassword is false, because the main row already calls
        // onForgotPassword then and a second row would repeat it.
        if (hasPassword != false) {
            ProfileDivider(startPadding = 60.dp)
            ProfileNavRow(
                icon = Icons.AutoMirrored.Outlined.HelpOutline,
                title = "Забыли пароль?",
                onClick = onForgotPassword,
                enabled = !isLoading,
            )
        }
    }
}

@Composable
fun ProfileLogoutRow(
    isLoading: Boolean,
    onLogout: () -> Unit,
) {
    ProfileCard {
        LogoutRow(
            enabled = !isLoading,
            onClick = onLogout,
        )
    }
}

/**
 * Both the icon badge and the label use ProfileColors.error.
 */
@Composable
private fun LogoutRow(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before heightIn and padding, so the whole padded row of at least 56dp takes
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileIconBadge(
            icon = Icons.AutoMirrored.Filled.Logout,
            tint = ProfileColors.error,
            size = 32.dp,
            iconSize = 17.dp,
        )
        // weight(1f) gives the label all width left after the badge and the 12dp gap.
        Text(
            text = "Выйти из аккаунта",
            modifier = Modifier.weight(1f),
            color = ProfileColors.error,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
