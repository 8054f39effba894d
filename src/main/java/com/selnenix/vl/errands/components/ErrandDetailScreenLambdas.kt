/*
 * Holds composable lambdas for the errand detail screen as object vals, so each instance is built
 * once and then reused across lazy-list items and icon slots.
 */
package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ErrandDetailScreenLambdas {
    val spacer2Item: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(2.dp))
    }
    val spacer20Item: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(20.dp))
    }
    /**
     * Has no LazyItemScope receiver, so it fits plain icon slots; the content description is the
     * text accessibility services read.
     */
    val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Скопировать номер",
            tint = ErrandsColors.accent
        )
    }
}
