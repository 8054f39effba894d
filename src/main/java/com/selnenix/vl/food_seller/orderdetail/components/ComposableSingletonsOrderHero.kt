/*
 * Supplies the shared content for the order hero's call and chat buttons; as RowScope lambdas they
 * lay out a 16 dp icon, a 6 dp spacer and a 13 sp one-line label side by side inside the button.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

internal object ComposableSingletonsOrderHeroKt {
    /**
     * contentDescription is null, leaving the adjacent label as the text accessibility services
     * read for this button.
     */
    val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Call,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.food_seller_order_call),
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1
        )
    }

    /**
     * Matches callButtonContent except for icon and string, so sizing changes belong in both
     * lambdas to keep the buttons aligned.
     */
    val chatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.food_seller_order_chat),
            fontSize = 13.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}
