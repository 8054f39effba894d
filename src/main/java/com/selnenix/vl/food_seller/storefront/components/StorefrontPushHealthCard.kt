/*
 * Renders a tappable card that reports how ready the seller is to take orders, drawn from a
 * FoodPushHealthSnapshot supplied by the caller. The header always shows a three-dot traffic light
 * for the overall level and a title. Tapping the card toggles a local expanded flag, which reveals
 * the summary and one row per health item. Item rows that carry an action hand that action to
 * onOpenSettings, so the caller decides where to navigate.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.FoodPushHealthAction
import com.selnenix.vl.FoodPushHealthLevel
import com.selnenix.vl.FoodPushHealthSnapshot

@Composable
fun StorefrontPushHealthCard(
    health: FoodPushHealthSnapshot,
    onOpenSettings: (FoodPushHealthAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts collapsed. It is kept with remember rather than rememberSaveable, so it resets to
    // collapsed when the card leaves composition or the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    // The whole card is the expand/collapse target. Actionable item rows have their own clickable,
    // which handles the tap first, so opening settings does not also collapse the card.
    SectionCard(
        modifier = modifier.clickable { expanded = !expanded },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PushHealthTrafficLight(health.level)
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the title column all width left over after the light, so the toggle
            // label sits at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Готовность принимать заказы",
                    color = StorefrontColors.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The summary appears under the title only while expanded, which keeps the
                // collapsed card a single line.
                if (expanded) {
                    Text(
                        health.summary,
                        color = StorefrontColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            // The label flips between its two texts with the same expanded flag, so it always
            // names the action the next tap will take.
            Text(
                if (expanded) "Свернуть" else "Подробнее",
                color = StorefrontColors.info,
                fontSize = 12.sp,
            )
        }

        if (expanded) {
            // Items render in snapshot order. An empty list leaves the expanded card showing only
            // the header and summary.
            health.items.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = item.action != null) { item.action?.let(onOpenSettings) }
                        .padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // READY gets a check mark and every other level a bullet. Only BLOCKED is
                    // coloured as an error, so WARNING shares the info colour and is told apart
                    // from READY by the marker alone.
                    Text(
                        text = if (item.level == FoodPushHealthLevel.READY) "✓" else "•",
                        color = if (item.level == FoodPushHealthLevel.BLOCKED) {
                            StorefrontColors.error
                        } else {
                            StorefrontColors.info
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            item.title,
                            color = StorefrontColors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            item.detail,
                            color = StorefrontColors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // This matches the clickable's enabled flag, so the label appears exactly on
                    // rows whose tap calls onOpenSettings.
                    if (item.action != null) {
                        Text(
                            "Настроить",
                            color = StorefrontColors.info,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PushHealthTrafficLight(level: FoodPushHealthLevel) {
    // Unlit dots use the theme's outline colour at low alpha, so they stay faint in both light and
    // dark themes.
    val inactive = MaterialTheme.colorScheme.outline.copy(alpha = 0.22f)
    val green = Color(0xFF22C55E)
    val yellow = Color(0xFFF59E0B)
    val red = Color(0xFFEF4444)
    // Lights run red, yellow, green; only the one matching the level is lit.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TrafficLightDot(if (level == FoodPushHealthLevel.BLOCKED) red else inactive)
        Spacer(Modifier.width(4.dp))
        TrafficLightDot(if (level == FoodPushHealthLevel.WARNING) yellow else inactive)
        Spacer(Modifier.width(4.dp))
        TrafficLightDot(if (level == FoodPushHealthLevel.READY) green else inactive)
    }
}

/**
 * The dot is clipped before the background is drawn, so the fill is a 10 dp circle rather than a
 * square.
 */
@Composable
private fun TrafficLightDot(color: Color) {
    Box(
        Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(color),
    )
}
