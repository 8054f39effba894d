/*
 * Draws the courier-type picker: three equal-width cards for the "foot", "bike" and "car" keys,
 * and under them an optional 15-segment bar showing line load. Everything shown comes from the
 * passed FreeCourierUiState. The composables keep no state of their own except animated colors,
 * and a tap only reports the chosen key through onTypeSelected for the caller to put back into
 * state. The cards stay disabled while the state is busy or the recipient has not been checked.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.food_seller.call.FreeCourierUiState

/**
 * Highlighting depends only on state.courierType. If it holds none of the three keys, no card is
 * selected, and a tap does nothing visible until the caller updates state.
 */
@Composable
fun FreeCourierCourierTypeSelector(
    state: FreeCourierUiState,
    onTypeSelected: (type: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .padding(horizontal = 14.dp)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Какой нужен курьер",
            modifier = Modifier.padding(bottom = 6.dp),
            color = FreeCourierColors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card compares state.courierType with the same literal that its onClick sends,
            // so a key must be changed in both places together or the card will never highlight.
            CourierTypeCard(
                type = "foot",
                title = "Пеший",
                icon = Icons.AutoMirrored.Filled.DirectionsWalk,
                selected = state.courierType == "foot",
                disabled = state.isBusy || !state.recipientChecked,
                onClick = { onTypeSelected("foot") },
                modifier = Modifier.weight(1f),
            )

            CourierTypeCard(
                type = "bike",
                title = "Велосипед",
                icon = Icons.AutoMirrored.Filled.DirectionsBike,
                selected = state.courierType == "bike",
                disabled = state.isBusy || !state.recipientChecked,
                onClick = { onTypeSelected("bike") },
                modifier = Modifier.weight(1f),
            )

            CourierTypeCard(
                type = "car",
                title = "Авто",
                icon = Icons.Filled.DirectionsCar,
                selected = state.courierType == "car",
                disabled = state.isBusy || !state.recipientChecked,
                onClick = { onTypeSelected("car") },
                modifier = Modifier.weight(1f),
            )
        }

        // The load row is shown only when courierLoadEnabled is set, and selectedCourierLoad is
        // read only in that case.
        if (state.courierLoadEnabled) {
            CourierLoadRow(
                segments = state.selectedCourierLoad.segments,
                level = state.selectedCourierLoad.level,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/**
 * Turns a segment count and a level string into a labelled bar with a spoken description for
 * accessibility.
 */
@Composable
private fun CourierLoadRow(
    segments: Int,
    level: String,
    modifier: Modifier = Modifier,
) {
    // Clamps the count to the bar's 15 blocks: 20 fills all 15 and -3 fills none. The upper bound
    // must match the repeat(15) below.
    val normalizedSegments = segments.coerceIn(0, 15)

    // Цвет по сегменту: 1-5 зелёный, 6-10 жёлтый, 11-15 красный
    fun segmentColor(i: Int): Color = when {
        // The index is zero-based, so i < 5 covers blocks 0 to 4. For example, 7 segments lights
        // blocks 0 to 6, which gives five green and two yellow.
        i < 5 -> Color(0xFF22C55E)   // green
        i < 10 -> Color(0xFFF59E0B)  // yellow
        else -> Color(0xFFEF4444)    // red
    }

    // Only "low" and "medium" are matched, so any other level value is shown as high.
    val levelText = when (level) {
        "low" -> "Низкая"
        "medium" -> "Средняя"
        else -> "Высокая"
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                // The description sits on the whole row and uses only the level text, so the
                // segment count is not announced.
                contentDescription = "Нагрузка на линию: $levelText"
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Нагрузка",
            color = FreeCourierColors.textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Сегменты нагрузки (15 мини-блоков)
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The loop always draws 15 blocks, and each one's active color depends on its
            // position. Unlit blocks use the card border color, so the bar keeps its width at
            // every load.
            repeat(15) { index ->
                val active = index < normalizedSegments
                val activeColor = segmentColor(index)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(14.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(
                            if (active) activeColor else FreeCourierColors.cardBorder
                        )
                )
            }
        }

        // The label color follows level, not segments, so it can differ from the color of the last
        // lit block when the two inputs disagree.
        Text(
            text = levelText,
            color = when (level) {
                "low" -> Color(0xFF22C55E)
                "medium" -> Color(0xFFF59E0B)
                else -> Color(0xFFEF4444)
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * A single selectable card. Its look is driven entirely by selected and disabled, and it reports a
 * tap only through onClick.
 */
@Composable
private fun CourierTypeCard(
    type: String,
    title: String,
    icon: ImageVector,
    selected: Boolean,
    disabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All four colors animate over 250 ms toward their selected or unselected targets, so
    // switching the selection cross-fades both the old and the new card. The label includes the
    // type, which keeps each card's animations apart in tooling.
    val borderColor by animateColorAsState(
        targetValue = if (selected) FreeCourierColors.primaryBlue else FreeCourierColors.cardBorder,
        animationSpec = tween(250),
        label = "border_$type",
    )
    val backgroundColor by animateColorAsState(
        targetValue = if (selected) FreeCourierColors.primaryBlueLight else FreeCourierColors.cardBackground,
        animationSpec = tween(250),
        label = "bg_$type",
    )
    val iconColor by animateColorAsState(
        targetValue = if (selected) FreeCourierColors.primaryBlue else FreeCourierColors.textSecondary,
        animationSpec = tween(250),
        label = "icon_$type",
    )
    val textColor by animateColorAsState(
        targetValue = if (selected) FreeCourierColors.primaryBlue else FreeCourierColors.textPrimary,
        animationSpec = tween(250),
        label = "text_$type",
    )

    Box(modifier = modifier) {
        // enabled = !disabled blocks taps, and the 0.6 alpha shows that state. The animated colors
        // keep updating while the card is disabled.
        Card(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (disabled) 0.6f else 1f),
            enabled = !disabled,
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = backgroundColor,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = 0.dp,
            ),
            border = BorderStroke(1.5.dp, borderColor),
        ) {
            // The fixed 86 dp height keeps the three weighted cards level in the row whatever the
            // icon or title.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(86.dp)
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(28.dp),
                    tint = iconColor,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // maxLines = 1 keeps a long title from changing the card's height.
                Text(
                    text = title,
                    color = textColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}
