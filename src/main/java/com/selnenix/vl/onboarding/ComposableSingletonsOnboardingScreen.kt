/*
 * Defines onboarding slot contents as top-level composable lambdas, with receiver types fixing
 * where each fits: ColumnScope content goes in a column, RowScope labels in row-scoped slots, and
 * the title takes no receiver.
 */
package com.selnenix.vl.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Emits two Text calls in order, so in a column they stack: a titleMedium heading above a progress
 * line tinted onSurfaceVariant.
 */
internal val preparingLoginContent: @Composable ColumnScope.() -> Unit = {
		Text("Готовим безопасный вход", style = MaterialTheme.typography.titleMedium)
		Text("Подготавливаем подтверждение номера…", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

internal val alreadyCalledLabel: @Composable RowScope.() -> Unit = { Text("Я уже позвонил") }

internal val recheckAvailabilityLabel: @Composable RowScope.() -> Unit = { Text("Проверить доступность снова") }

internal val checkAnswerTitle: @Composable () -> Unit = { Text("Ответ на проверку") }

internal val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
