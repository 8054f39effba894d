/*
 * Holds the support screen's fixed pieces of UI (icons, button labels and a greeting header) as
 * composable lambdas stored in vals of one object. Each lambda is built once and captures no
 * state, so callers pass the same instance on every recomposition. Any colours that come from
 * MaterialTheme are read only when a lambda is invoked.
 */
package com.selnenix.vl.support.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope lambdas below never use their receiver, and this annotation keeps that inspection
 * quiet.
 */
@Suppress("UnusedReceiverParameter")
internal object ComposableSingletonsSupportScreen {
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = "Обновить")
    }

    /**
     * Renders a static greeting card: a small caption above the main text, with 16 dp padding
     * around both and an 8 dp gap between them.
     */
    internal val supportHeader: @Composable () -> Unit = {
        Column(Modifier.padding(16.dp)) {
            Text(
                text = "Система",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Здравствуйте! Опишите вопрос, и оператор ответит в этом чате.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp,
                lineHeight = 22.sp
            )
        }
    }

    /**
     * The RowScope receiver lets this lambda serve directly as the content of Material 3 buttons,
     * whose content slot has that type.
     */
    internal val openDeliveryText: @Composable (RowScope.() -> Unit) = {
        Text("Открыть доставку", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The tint is looked up from the current theme on each call, so it follows theme changes even
     * though the lambda is shared.
     */
    internal val takeChatIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = "Взять чат",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val closeOutlinedText: @Composable (RowScope.() -> Unit) = {
        Text("Закрыть")
    }

    /**
     * The tint is fixed white and does not follow the theme, unlike the tint of takeChatIcon.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
    }

    internal val sendIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Отправить",
            tint = Color.White
        )
    }

    internal val retryText: @Composable (RowScope.() -> Unit) = {
        Text("Повторить")
    }
}
