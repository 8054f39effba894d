/*
 * Holds the news detail retry button label as a shared composable RowScope lambda, showing fixed
 * text in the theme's labelLarge style.
 */
package com.selnenix.vl.courier.news

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCourierNewsDetailScreenKt {
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить", style = MaterialTheme.typography.labelLarge)
    }
}
