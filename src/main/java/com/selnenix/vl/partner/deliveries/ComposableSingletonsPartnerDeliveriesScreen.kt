/*
 * Holds ready-made composable lambdas for a partner deliveries screen: toolbar icons, a search
 * placeholder, and loading, skeleton and empty-state content for lazy-list items. Each one is a
 * stateless lambda stored in a val, and the screen supplies its own slot or item position. Colours
 * come from PartnerColors, so changing those tokens restyles every indicator and text here.
 */
package com.selnenix.vl.partner.deliveries

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.partner.PartnerColors
import com.selnenix.vl.partner.components.DeliverySkeletonCard

/**
 * Kotlin builds each val once, when the object first initializes. Callers therefore get the same
 * lambda instance on every recomposition instead of a new one per call.
 */
internal object ComposableSingletonsPartnerDeliveriesScreen {
    /**
     * The contentDescription lets screen readers announce the button ("Обновить"). The tint is
     * fixed to white, so it does not follow the surrounding content colour.
     */
    internal val refreshIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector =
                    Icons.Default
                        .Refresh,
                contentDescription = "Обновить",
                tint = Color.White,
            )
        }

    /**
     * With a null contentDescription, accessibility services treat the icon as decorative. With no
     * tint given, it takes the local content colour.
     */
    internal val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector =
                    Icons.Default
                        .Search,
                contentDescription = null,
            )
        }

    /**
     * The LazyItemScope receiver makes this lambda usable as lazy-list item content. The bar spans
     * the full width, inset 16dp on each side.
     */
    internal val linearLoadingIndicator: @Composable LazyItemScope.() -> Unit =
        {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                color = PartnerColors.info,
            )
        }

    /**
     * Shown only while the search field is empty, at 14sp.
     */
    internal val searchPlaceholder: @Composable () -> Unit =
        {
            Text(
                "Поиск: № заказа, адрес, курьер",
                fontSize = 14.sp,
            )
        }

    // Placeholder cards shown while the list is loading
    internal val skeletonCards: @Composable LazyItemScope.() -> Unit =
        {
            Column {
                // All five skeletons sit in one Column inside a single item, so changing the count
                // directly changes that item's height.
                repeat(5) {
                    DeliverySkeletonCard(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                }
            }
        }

    /**
     * It matches plannedCenteredProgress except for padding: 16dp here against 24dp there.
     */
    internal val centeredProgress: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(
                    color = PartnerColors.info,
                    strokeWidth = 2.dp,
                )
            }
        }

    internal val plannedCenteredProgress: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(
                    color = PartnerColors.info,
                    strokeWidth = 2.dp,
                )
            }
        }

    /**
     * An 8dp gap sits above the secondary-coloured message, which is inset 16dp horizontally to
     * line up with the other items.
     */
    internal val plannedEmptyText: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Плановых доставок нет",
                color = PartnerColors.textSecondary,
                fontSize = 15.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
}
