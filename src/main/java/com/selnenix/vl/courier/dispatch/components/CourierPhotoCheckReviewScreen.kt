package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.selnenix.vl.courier.components.CourierColors

internal val photoCheckRepeatButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }

internal val callCourierLabel: @Composable RowScope.() -> Unit = {
    Text("Позвонить курьеру")
}

/**
 * The explicit color overrides any content color set by the enclosing button.
 */
internal val rejectOutlinedLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Отклонить",
        color = CourierColors.error,
        fontWeight = FontWeight.SemiBold
    )
}

internal val rejectPhotoControlTitle: @Composable () -> Unit = {
    Text("Отклонить фотоконтроль", fontWeight = FontWeight.Bold)
}

internal val photoCheckExampleText: @Composable () -> Unit = {
    Text("Например: не видно лица, сумка не в кадре")
}

internal val rejectButtonLabel: @Composable RowScope.() -> Unit = { Text("Отклонить") }

/**
 * This has the same text as cancelButtonLabel, but is kept per screen so the two can change
 * independently.
 */
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
