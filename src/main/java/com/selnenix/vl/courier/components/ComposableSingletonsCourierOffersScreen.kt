/*
 * Keeps fixed composable lambdas for the courier offers screen as vals of one object, so each is
 * built once and the same instance is reused. The receiver type sets where each one fits: a lazy
 * list item, a button row, or any slot.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable content lambdas shared by the courier offers screen.
internal object ComposableSingletonsCourierOffersScreen {

    /**
     * A 4 dp gap for a lazy list item, usually at the top of the list; the LazyItemScope receiver
     * ties it to lazy list item content.
     */
    internal val listTopSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(4.dp))
    }

    /**
     * A badge label in capitals with 10 dp side padding and 4 dp top and bottom padding. Its color
     * is a fully opaque ARGB literal, not a CourierColors value.
     */
    internal val doorDeliveryBadge: @Composable () -> Unit = {
        Text(
            text = "ДО ДВЕРИ",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color(0xFFBE123C),
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * Uses the same padding, size and weight as the door badge, so only the text and color differ.
     */
    internal val respondedBadge: @Composable () -> Unit = {
        Text(
            text = "ВЫ ОТКЛИКНУЛИСЬ",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = CourierColors.successText,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * The RowScope receiver fits a Material3 button's content slot.
     */
    internal val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Повторить",
            fontWeight = FontWeight.SemiBold
        )
    }
}
