/*
 * Provides two shared composable lambdas for the news list screen: a padded, semibold unread badge
 * whose text comes from string resources, and a retry button label matching the detail screen's.
 */
package com.selnenix.vl.food_seller.news

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.R

internal object ComposableSingletonsSellerNewsScreenKt {
    /**
     * Text is resolved from resources during composition, so it follows the device locale.
     */
    val unreadBadge: @Composable () -> Unit = {
        Text(
            stringResource(R.string.food_seller_news_unread),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Повторить",
            style = MaterialTheme.typography.labelLarge
        )
    }
}
