/*
 * Provides two shared composable lambdas for the news detail screen: a white back-arrow icon and a
 * retry button label.
 */
package com.selnenix.vl.food_seller.news

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsSellerNewsDetailScreenKt {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = Color.White)
    }

    /**
     * The RowScope receiver lets it be passed directly as a button's content slot.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Повторить",
            style = MaterialTheme.typography.labelLarge
        )
    }
}
