/*
 * Holds fixed text-only composable lambdas that are each built once, when the object is
 * initialised, and then reused on every composition instead of being rebuilt. Each one passes its
 * own integer key and false as the tracked flag to composableLambdaInstance.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, non-tracked composable lambdas used by SmartOrderCard buttons and labels
@Suppress("ObjectPropertyName", "ObjectPropertyNaming", "UNCHECKED_CAST")
object `ComposableSingletons$SmartOrderCardKt` {
    /**
     * It has a RowScope receiver, so it fits any content slot typed RowScope.() -> Unit.
     */
    internal val `lambda$79647815`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(79647815, false, @Composable fun RowScope.() {
            Text(
                text = "Скопировать номер"
            )
        }) as @Composable RowScope.() -> Unit

    /**
     * It shows the same text as the lambda above but uses a different key, so the two keep
     * separate identities.
     */
    internal val `lambda$-1699434710`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1699434710, false, @Composable fun RowScope.() {
            Text(
                text = "Скопировать номер"
            )
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$-1268882513`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1268882513, false, @Composable fun RowScope.() {
            Text(
                text = "Изменить номер"
            )
        }) as @Composable RowScope.() -> Unit

    internal val `lambda$2128744215`: @Composable () -> Unit =
        composableLambdaInstance(2128744215, false, @Composable fun() {
            Text(
                text = "Номер заказа"
            )
        }) as @Composable () -> Unit

    /**
     * It is another row-scoped text label, with a key that differs from every other key in this
     * object.
     */
    internal val `lambda$71737645`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(71737645, false, @Composable fun RowScope.() {
            Text(
                text = "Отмена"
            )
        }) as @Composable RowScope.() -> Unit
}
