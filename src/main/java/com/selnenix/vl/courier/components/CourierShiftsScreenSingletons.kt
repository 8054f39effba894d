/*
 * Defines three shared top-level composable lambdas for the shifts screen: a payout hint text, a
 * 12 dp gap for lazy list items and a semibold repeat-button label.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Russian text is a literal rather than a string resource, so it does not change with locale.
 */
internal val payoutHintText: @Composable () -> Unit = {
    Text("10 дней + к выплате", fontSize = 13.sp)
}

/**
 * Because of the LazyItemScope receiver, this can only be passed as item content inside a lazy
 * list.
 */
internal val shiftsListSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(12.dp))
}

internal val shiftsRepeatButtonContent: @Composable RowScope.() -> Unit = {
    Text("Повторить", fontWeight = FontWeight.SemiBold)
}
