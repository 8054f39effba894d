/*
 * Holds two shared lambdas used as button contents in the wheel date-time picker: a plain cancel
 * label and a bold confirm label in the info color. Because they are RowScope extensions, they can
 * only be invoked inside a Row-based slot.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

import com.selnenix.vl.courier.components.CourierColors

object `ComposableSingletons$WheelDateTimePickerKt` {
  @Suppress("UNCHECKED_CAST")
  internal var `lambda$1077178905`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1077178905, false, @Composable fun RowScope.() {
        Text("Отмена")
      }) as @Composable RowScope.() -> Unit

  @Suppress("UNCHECKED_CAST")
  internal var `lambda$1900154754`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(1900154754, false, @Composable fun RowScope.() {
        // Only the confirm label is recolored and bolded, while the cancel label keeps the default
        // text style.
        Text("Готово", color = CourierColors.info, fontWeight = FontWeight.Bold)
      }) as @Composable RowScope.() -> Unit
}
