/*
 * Keeps the online card's button content as one object val, built once and reused whenever the
 * card composes.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Composable content lambdas shared by the courier online card.
internal object ComposableSingletonsCourierOnlineCard {

    /**
     * A 10 sp label for a Material3 button's RowScope content slot.
     */
    internal val configureButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Настроить",
            fontSize = 10.sp
        )
    }
}
