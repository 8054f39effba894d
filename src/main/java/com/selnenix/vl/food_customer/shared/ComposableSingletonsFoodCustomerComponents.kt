/*
 * Keeps composable slot lambdas as top-level values, built once, so callers can pass the same
 * icons, quantity label and retry label instead of a new lambda per recomposition. The lambdas
 * share no state; callers supply any receiver scope they need.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val removeOneIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Remove,
        contentDescription = "Убрать одну",
    )
}

/**
 * Runs as AnimatedContent content for each count; the 24 dp minimum width keeps a single digit
 * from shrinking the slot.
 */
internal val quantityText: @Composable (AnimatedContentScope.(Int) -> Unit) = { count ->
    Text(
        text = "$count",
        modifier = Modifier.widthIn(min = 24.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

internal val addOneIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Add,
        contentDescription = "Добавить одну",
    )
}

/**
 * Same icon as addOneIcon, but with its own content description.
 */
internal val addToCartIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Add,
        contentDescription = "В корзину",
    )
}

internal val emptyRowStart: @Composable (RowScope.() -> Unit) = {
}

internal val emptyRowEnd: @Composable (RowScope.() -> Unit) = {
}

/**
 * The 64 dp box centres the 28 dp icon; the null description marks the icon as decorative for
 * accessibility.
 */
internal val offlineBadge: @Composable () -> Unit = {
    Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
        Icon(
            Icons.Rounded.CloudOff,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
    }
}

internal val retryLabel: @Composable (RowScope.() -> Unit) = {
    Text("Повторить", style = MaterialTheme.typography.labelLarge)
}
