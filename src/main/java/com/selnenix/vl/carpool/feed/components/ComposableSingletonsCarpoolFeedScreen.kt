/*
 * Holds fixed pieces of composable UI (button labels, an add icon, shimmer placeholders and
 * empty-list messages) as lambdas stored in vals of a singleton object. Each lambda is created
 * once, so every reference to a val yields the same instance. None of the lambdas take parameters
 * or read state of their own.
 */
package com.selnenix.vl.carpool.feed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsCarpoolFeedScreen {
    /**
     * The RowScope receiver means this lambda fits only slots whose content runs in a RowScope,
     * such as button content.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val sendButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отправить")
    }

    internal val rateTripLabel: @Composable () -> Unit = {
        Text("Оценить поездку")
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative, so any
     * text next to it has to carry the meaning.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * All four shimmer vals draw the same CarpoolFeedShimmer but are separate instances, so each
     * list section can be changed on its own.
     */
    internal val responsesShimmerItem: @Composable LazyItemScope.() -> Unit = {
        CarpoolFeedShimmer()
    }

    internal val listShimmerItem: @Composable LazyItemScope.() -> Unit = {
        CarpoolFeedShimmer()
    }

    internal val feedShimmerItem: @Composable LazyItemScope.() -> Unit = {
        CarpoolFeedShimmer()
    }

    internal val myTripsShimmerItem: @Composable LazyItemScope.() -> Unit = {
        CarpoolFeedShimmer()
    }

    /**
     * The three empty-state messages repeat the same width, top padding, hint color and 15sp size
     * inline, so a style change has to be made in all three.
     */
    internal val noMyTripsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Нет ваших поездок",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = CarpoolColors.textHint,
            fontSize = 15.sp
        )
    }

    internal val noMyRequestsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Нет ваших запросов",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = CarpoolColors.textHint,
            fontSize = 15.sp
        )
    }

    internal val noResponsesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Откликов нет",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = CarpoolColors.textHint,
            fontSize = 15.sp
        )
    }
}
