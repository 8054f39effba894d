/*
 * Holds ready-made composable lambdas for the courier cabinet screen: button labels, the title and
 * message texts shown when a cash handover is required, and fixed-height spacers for list items.
 * Each is a top-level value created once, so callers hand the same lambda instance to composables
 * on every recomposition instead of building a new one inline.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * The RowScope receiver lets this lambda be passed directly to a row-scoped content slot, such as
 * a button's content.
 */
internal val photoControlLaterText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.photo_control_later)
    )
}

internal val handoverTitleText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.courier_cash_handover_required_title),
        color = CourierColors.textPrimary,
        fontWeight = FontWeight.Bold
    )
}

internal val handoverMessageText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.courier_cash_handover_required_message),
        color = CourierColors.textSecondary
    )
}

internal val handoverOkText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.courier_cash_handover_required_ok)
    )
}

/**
 * The LazyItemScope receiver lets this be passed straight as a lazy list item's content, adding a
 * 12 dp vertical gap between items.
 */
internal val spacer12: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
}

internal val spacer24: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

/**
 * The label is a literal rather than a string resource, so unlike the other texts here it does not
 * change with the app's locale.
 */
internal val retryText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Повторить",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
}
