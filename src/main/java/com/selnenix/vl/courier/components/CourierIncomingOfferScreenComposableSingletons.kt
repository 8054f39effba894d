/*
 * Supplies fixed composable lambdas for the incoming-offer screen: two chip labels, a highlighted
 * header label and the decline button's text. Padding sits inside each Text, so whatever container
 * wraps one sizes itself around the text plus that padding; as top-level values they are built
 * once and reused across recompositions.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * Uses 10 dp by 5 dp padding around 12 sp bold white text; the waiting chip below is slightly
 * smaller (9 by 4 dp, 11 sp) and uses the secondary text color.
 */
internal val offerChipText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.courier_incoming_offer_chip),
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

internal val offerWaitingChipText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.courier_incoming_offer_waiting_chip),
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
        color = CourierColors.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Both the text and the opaque color are hard-coded instead of coming from resources or
 * CourierColors, so neither follows the locale or the courier color set.
 */
internal val offerHeaderText: @Composable () -> Unit = {
    Text(
        text = "ДО ДВЕРИ КВАРТИРЫ",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color(0xFFBE123C),
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

/**
 * The RowScope receiver matches a button's content slot, so this can be passed directly as the
 * decline button's label.
 */
internal val declineText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.courier_offer_decline),
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}
