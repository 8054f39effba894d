/*
 * Renders a collapsible balance card: a header showing the total and, when expanded, a list of
 * token operations with a button that asks for more. The card keeps no state of its own. The
 * expanded and visibleCount values come from the caller, and taps are reported only through
 * onToggle and onShowMore, so nothing changes until the caller updates those values.
 * ProfileBalanceCard caps the list and decides how many rows to draw, while BalanceOperationRow
 * lays out one operation and colors its amount by sign.
 */
package com.selnenix.vl.profile.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.ProfileSectionModel

@Composable
internal fun ProfileBalanceCard(
    balance: ProfileSectionModel.Balance,
    expanded: Boolean,
    visibleCount: Int,
    onToggle: () -> Unit,
    onShowMore: () -> Unit,
) {
    // The chevron turns from 0 to 180 degrees over 200 ms as expanded flips, so it points up while
    // the list is open.
    val chevronRotation = animateFloatAsState(if (expanded) 180f else 0f, animationSpec = tween(200), label = "balanceChevron")
    // At most the first 20 operations are ever considered, both for drawing and for deciding
    // whether the show-more button appears.
    val operations = balance.operations.take(20)
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = ProfileColors.cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column {
            // The whole header row is the toggle target. It only calls onToggle, so the caller
            // must flip expanded.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Diamond, null, Modifier.size(20.dp), tint = ProfileColors.info)
                Spacer(Modifier.width(8.dp))
                Text("Баланс", Modifier.weight(1f), color = ProfileColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(balance.total.toString(), color = ProfileColors.info, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Default.Diamond, null, Modifier.size(14.dp), tint = ProfileColors.info)
                Spacer(Modifier.width(8.dp))
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = if (expanded) "Свернуть" else "Развернуть",
                    modifier = Modifier.size(22.dp).rotate(chevronRotation.value),
                    tint = ProfileColors.textSecondary,
                )
            }

            // The list grows in and shrinks out vertically while fading, so collapsing animates
            // instead of cutting the content off.
            AnimatedVisibility(
                expanded,
                enter = expandVertically() + fadeIn(animationSpec = tween(180)),
                exit = shrinkVertically() + fadeOut(animationSpec = tween(160)),
            ) {
                Column(Modifier.padding(bottom = 12.dp)) {
                    HorizontalDivider(color = ProfileColors.divider)
                    // When there are no operations, a placeholder message is shown instead of rows
                    // and no button appears.
                    if (operations.isEmpty()) {
                        Text("Нет операций", Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = ProfileColors.textSecondary, fontSize = 14.sp)
                    } else {
                        // visibleCount is clamped to the range 5..20. For example, 0 becomes 5, 12
                        // stays 12 and 30 becomes 20. take then returns fewer items if the list is
                        // shorter, so 3 operations show all 3.
                        val visible = operations.take(visibleCount.coerceAtLeast(5).coerceAtMost(20))
                        visible.forEachIndexed { index, operation ->
                            BalanceOperationRow(operation)
                            // Dividers go only between rows, never after the last one.
                            if (index < visible.lastIndex) {
                                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = ProfileColors.divider)
                            }
                        }
                        // The button appears only while the capped list holds more than is shown.
                        // With 8 operations and visibleCount 5 it appears, but once visibleCount
                        // reaches 8 or more it disappears. Beyond 20 operations it can never
                        // appear because of the cap above.
                        if (operations.size > visible.size) {
                            androidx.compose.material3.Button(
                                onClick = onShowMore,
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                                colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                                    containerColor = ProfileColors.chipBlueBg,
                                    contentColor = ProfileColors.chipBlueText,
                                ),
                                content = {},
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BalanceOperationRow(operation: ProfileSectionModel.TokenOperation) {
    // The amount is a string, so its color is chosen from a leading minus or plus sign. Any other
    // prefix gets the neutral color.
    val amountColor = when {
        operation.amount.startsWith("-") -> ProfileColors.amountNegative
        operation.amount.startsWith("+") -> ProfileColors.amountPositive
        else -> ProfileColors.amountNeutral
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(operation.description, color = ProfileColors.textPrimary, fontSize = 13.sp)
            // Date and time are joined with a middle dot into one smaller secondary line under the
            // description.
            Text("${operation.date} · ${operation.time}", Modifier.padding(top = 2.dp), color = ProfileColors.textSecondary, fontSize = 11.sp)
        }
        // The amount is limited to one line so it stays beside the weighted text column, which
        // takes the remaining width.
        Text(operation.amount, Modifier.padding(top = 1.dp), color = amountColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
