/*
 * Holds fixed Russian text lambdas for MAX bind, unbind, open and connection-check actions; each
 * is built once when the object initializes, so every caller shares one instance.
 */
package com.selnenix.vl.maxcustomer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MaxAccountCardSingletons {
    /**
     * The RowScope receiver matches a button's content slot.
     */
    val unbindOutlinedLabel: @Composable RowScope.() -> Unit = {
        Text("Отвязать MAX")
    }

    val bindButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Привязать MAX")
    }

    val openOutlinedLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть MAX")
    }

    val checkConnectionLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить связь")
    }

    /**
     * There is no RowScope receiver, so this fits slots that take a plain composable lambda.
     */
    val unbindQuestionText: @Composable () -> Unit = {
        Text("Отвязать MAX?")
    }

    val unbindWarningText: @Composable () -> Unit = {
        Text(
            "Вход через этот MAX станет недоступен. Текущая сессия КУПОЛ сохранится."
        )
    }

    val cancelTextLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    val unbindTextLabel: @Composable RowScope.() -> Unit = {
        Text("Отвязать")
    }
}
