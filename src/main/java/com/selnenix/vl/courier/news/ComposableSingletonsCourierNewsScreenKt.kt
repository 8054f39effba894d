/*
 * Holds two composable lambdas kept as shared values for the news screen: the unread badge text
 * and the retry button label. Both take their style from MaterialTheme typography.
 */
package com.selnenix.vl.courier.news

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

internal object ComposableSingletonsCourierNewsScreenKt {
    /**
     * The text comes from a string resource, padded 8 dp horizontally and 2 dp vertically, in
     * semi-bold labelSmall.
     */
    val unreadBadgeText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.courier_news_unread),
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * RowScope receiver so it can serve as a button's content slot.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Повторить", style = MaterialTheme.typography.labelLarge)
    }
}
