package com.selnenix.vl.maxcustomer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared `@Composable RowScope.() -> Unit` button content for the MAX login screen.
 */
internal object MaxLoginScreenSingletons {
    /**
     * One shared instance, so the button never receives a new lambda on recomposition.
     */
    val backToPhoneLoginLabel: @Composable RowScope.() -> Unit = {
        Text("Вернуться ко входу по телефону")
    }
}
