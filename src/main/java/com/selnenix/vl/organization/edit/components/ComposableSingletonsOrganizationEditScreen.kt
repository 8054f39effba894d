/*
 * Holds one lambda, created once with the object, that draws the cancel button's label for reuse
 * as button content.
 */
package com.selnenix.vl.organization.edit.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOrganizationEditScreen {
    // Содержимое кнопки отмены (OutlinedButton)
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
