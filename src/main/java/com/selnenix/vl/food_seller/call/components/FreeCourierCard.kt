/*
 * Shows content in a full-width Material 3 Card with no shadow, a 1 dp border and colors from
 * FreeCourierColors.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun FreeCourierCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Card's content slot has a ColumnScope receiver, so the receiver-less content parameter is
    // called from inside a wrapping lambda.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = FreeCourierColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, FreeCourierColors.cardBorder),
        content = { content() },
    )
}
