/*
 * Draws an order's progress as a horizontal tracker of seven steps, or as a single banner when the
 * order was canceled or failed. The raw status is trimmed and lowercased, then tested against the
 * cancel set before it is looked up in ORDER_STEPS. A status in neither falls back to a badge. For
 * a known status, each step becomes an equal-width StepCell whose state and connector colours come
 * from its index compared with the current index. Only the current node animates, with a pulsing
 * halo.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodCustomerOrderStatusUi
import com.selnenix.vl.R

/**
 * The order of this list defines progress, so reordering or inserting an entry changes which cells
 * count as done. Keys are compared with the normalized status, so they must stay lowercase with no
 * surrounding spaces.
 */
private val ORDER_STEPS = listOf(
    OrderStep("new", R.string.food_customer_status_new),
    OrderStep("accepted", R.string.food_customer_status_accepted),
    OrderStep("preparing", R.string.food_customer_status_preparing),
    OrderStep("ready", R.string.food_customer_status_ready),
    OrderStep("handoff", R.string.food_customer_status_handoff),
    OrderStep("delivering", R.string.food_customer_status_delivering),
    OrderStep("completed", R.string.food_customer_status_completed)
)

/**
 * Returns the step position, or -1 when no key matches, which includes empty or blank input; for
 * example " Ready " becomes "ready" and yields 3.
 */
private fun stepIndex(rawStatus: String): Int {
    val normalized = rawStatus.trim().lowercase()
    return ORDER_STEPS.indexOfFirst { it.key == normalized }
}

/**
 * Uses the same normalization as stepIndex. None of these statuses is a step key, so without this
 * check they would fall through to the badge.
 */
private fun isCanceled(rawStatus: String): Boolean {
    val normalized = rawStatus.trim().lowercase()
    return normalized in setOf(
        "canceled_by_customer",
        "canceled_by_seller",
        "canceled_by_admin",
        "delivery_failed"
    )
}

@Composable
fun OrderStatusStepper(
    rawStatus: String,
    modifier: Modifier = Modifier
) {
    // Read once here because both the banner label and the step labels are resolved through it.
    val context = LocalContext.current
    // The cancel check runs before the step lookup, so a terminal failure shows this banner and
    // the early return keeps the stepper from drawing.
    if (isCanceled(rawStatus)) {
        val colors = orderStatusColors(rawStatus)
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.background)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // No content description, because the text beside the icon already carries the status.
            Icon(
                imageVector = Icons.Filled.Cancel,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.text
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = FoodCustomerOrderStatusUi.label(context, rawStatus),
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        return
    }

    // Statuses outside the known step sequence fall back to a plain badge.
    val currentIndex = stepIndex(rawStatus)
    // A negative index means stepIndex found no matching key.
    if (currentIndex < 0) {
        OrderStatusBadge(rawStatus = rawStatus, modifier = modifier)
        return
    }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // With currentIndex 2 ("preparing"), cells 0 and 1 are DONE, cell 2 is CURRENT and cells 3
        // to 6 are UPCOMING.
        ORDER_STEPS.forEachIndexed { index, step ->
            val state = when {
                index < currentIndex -> StepState.DONE
                index == currentIndex -> StepState.CURRENT
                else -> StepState.UPCOMING
            }
            val label = context.getString(step.labelRes)
            // For currentIndex 2, cell 1 has both connectors active, and cell 2 has only its left
            // one active. The line is therefore coloured up to the current node and plain after
            // it.
            StepCell(
                label = label,
                state = state,
                leftActive = index in 1..currentIndex,
                rightActive = index < currentIndex,
                isFirst = index == 0,
                isLast = index == ORDER_STEPS.lastIndex,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun StepCell(
    label: String,
    state: StepState,
    leftActive: Boolean,
    rightActive: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    modifier: Modifier = Modifier
) {
    // Both connectors take weight 1, so the node sits centred in its cell. Adjacent cells'
    // connectors meet edge to edge and form one continuous line.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The outer ends are made transparent rather than removed, so they still take up
            // width. The first and last nodes then stay centred like the others.
            Connector(active = leftActive, visible = !isFirst, modifier = Modifier.weight(1f))
            StepNode(state = state)
            Connector(active = rightActive, visible = !isLast, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        // Upcoming labels use the hint colour and only the current label is semibold, so finished
        // steps read as normal text.
        Text(
            text = label,
            color = if (state == StepState.UPCOMING) FoodColors.textHint else FoodColors.textPrimary,
            fontSize = 11.sp,
            fontWeight = if (state == StepState.CURRENT) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp
        )
    }
}

@Composable
private fun Connector(active: Boolean, visible: Boolean, modifier: Modifier = Modifier) {
    // Visibility is checked first, so a hidden end connector stays transparent even when it would
    // be active.
    val color = when {
        !visible -> Color.Transparent
        active -> FoodColors.brand
        else -> FoodColors.cardBorder
    }
    Box(
        modifier = modifier
            .height(2.dp)
            .background(color)
    )
}

/**
 * The nodes are 26, 28 and 24 dp wide; the parent Row centres them vertically, so the connectors
 * meet each node at its middle whatever its size.
 */
@Composable
private fun StepNode(state: StepState) {
    when (state) {
        StepState.DONE -> Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(FoodColors.brand),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onPrimary
            )
        }
        StepState.CURRENT -> {
            // The transition exists only while this branch composes, so just one cell animates.
            // Both values share it and the same 1100 ms tween. The halo therefore grows from 1x to
            // 1.8x while fading from 0.35 to 0, then snaps back and starts again.
            val transition = rememberInfiniteTransition(label = "step_pulse")
            val pulseScale by transition.animateFloat(
                initialValue = 1f,
                targetValue = 1.8f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1100),
                    repeatMode = RepeatMode.Restart
                ),
                label = "halo_scale"
            )
            val pulseAlpha by transition.animateFloat(
                initialValue = 0.35f,
                targetValue = 0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 1100),
                    repeatMode = RepeatMode.Restart
                ),
                label = "halo_alpha"
            )
            // The halo is drawn first, so it sits beneath the solid node. Scale changes only the
            // drawing, not the layout size. The halo can reach about 50 dp (28 × 1.8) without
            // pushing the connectors aside.
            Box(contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .scale(pulseScale)
                        .alpha(pulseAlpha)
                        .clip(CircleShape)
                        .background(FoodColors.brand)
                )
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(FoodColors.brand)
                        .border(3.dp, FoodColors.brandLight, CircleShape)
                )
            }
        }
        // An upcoming step is drawn as a hollow ring in the screen background colour, slightly
        // smaller than the filled nodes.
        StepState.UPCOMING -> Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(FoodColors.screenBg)
                .border(2.dp, FoodColors.cardBorder, CircleShape)
        )
    }
}
