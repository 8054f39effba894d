/*
 * Holds fixed composable lambdas, each drawing one constant text label. Being values on a single
 * object, each lambda is created once, and the same instance is reused wherever it is passed.
 * Those with a RowScope receiver fit row-style content slots.
 */
package com.selnenix.vl.courier.dispatch.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object `ComposableSingletons$CourierDispatchRequestScreenKt` {
    internal val `lambda$_328502051`: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    internal val `lambda$945036356`: @Composable RowScope.() -> Unit = {
        Text("Назначить")
    }

    internal val `lambda$2061034003`: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * This is the only label here with a bold weight, and its lambda has no receiver, so it fits a
     * plain composable slot.
     */
    internal val `lambda$_669965480`: @Composable () -> Unit = {
        Text(
            "Назначить курьера?",
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$_147486284`: @Composable RowScope.() -> Unit = {
        Text("Выбрать другого курьера")
    }

    internal val `lambda$997867502`: @Composable () -> Unit = {
        Text("ФИО или телефон")
    }
}
