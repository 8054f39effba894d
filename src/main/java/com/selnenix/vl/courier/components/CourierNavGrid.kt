/*
 * Builds a card of navigation tiles for the courier sections and lays them out three to a row.
 * CourierNavGrid assembles the list of CourierNavItem entries, adding the errands and planned
 * entries only when their flags are set, then chunks it into rows and hands each entry to
 * NavGridCell. A single isActive flag flows down to every cell, where it fades the content,
 * disables clicks and switches icon and label colours together. Badge counts come only from the
 * news and chat parameters, and every other entry passes zero.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.automirrored.filled.EventNote
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Task
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * chatBadge defaults to 0, so callers that have no chat count can omit it and the chat tile shows
 * no badge.
 */
@Composable
fun CourierNavGrid(
    isActive: Boolean,
    showPlanned: Boolean,
    showErrands: Boolean,
    newsBadge: Int,
    chatBadge: Int = 0,
    onHistory: () -> Unit,
    onShifts: () -> Unit,
    onPlanned: () -> Unit,
    onNews: () -> Unit,
    onChat: () -> Unit,
    onTasks: () -> Unit,
    onRentals: () -> Unit,
    onErrands: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The order of the add calls is the tile order: errands come first when shown, and planned
    // sits right after shifts. With both flags false the list holds seven entries, and with both
    // true it holds nine.
    val items = buildList {
        if (showErrands) add(CourierNavItem(Icons.Default.Assignment, "Поручения", 0, onErrands))
        add(CourierNavItem(Icons.Default.History, "История", 0, onHistory))
        add(CourierNavItem(Icons.Default.CalendarToday, "Смены", 0, onShifts))
        if (showPlanned) add(CourierNavItem(Icons.AutoMirrored.Filled.EventNote, "Плановые", 0, onPlanned))
        add(CourierNavItem(Icons.Default.Newspaper, "Новости", newsBadge, onNews))
        add(CourierNavItem(Icons.AutoMirrored.Filled.Chat, "Чат", chatBadge, onChat))
        add(CourierNavItem(Icons.Default.Task, "Задачи", 0, onTasks))
        add(CourierNavItem(Icons.AutoMirrored.Filled.DirectionsBike, "Аренда", 0, onRentals))
        add(CourierNavItem(Icons.Default.Settings, "Настройки", 0, onSettings))
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = CourierColors.cardBackground,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(
                "Разделы",
                modifier = Modifier.padding(bottom = 12.dp),
                color = CourierColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // chunked(3) gives rows of at most three, so seven entries become rows of 3, 3 and 1,
            // while nine fill exactly three rows.
            val rows = items.chunked(3)
            // The spacer is added only before the second and later rows, so there is no gap above
            // the first row.
            rows.forEachIndexed { rowIndex, row ->
                if (rowIndex > 0) Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Every cell gets weight 1f, so the cells in a full row share the width
                    // equally after the 8dp gaps.
                    row.forEach { item ->
                        NavGridCell(item = item, isActive = isActive, modifier = Modifier.weight(1f))
                    }
                    // Заполняем пустые места если строка неполная
                    repeat(3 - row.size) {
                        // Each weighted spacer takes one cell's share of the width. In a one-entry
                        // last row, two spacers are added, so the single tile stays a third of the
                        // width instead of stretching across the row.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun NavGridCell(item: CourierNavItem, isActive: Boolean, modifier: Modifier = Modifier) {
    // Modifier order matters here. clip comes before background, so the fill gets rounded corners.
    // background comes before alpha, so the container stays opaque while the icon and label fade
    // to 0.4. padding comes last, so the clickable area includes the padding. When isActive is
    // false, taps are ignored.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(CourierColors.neutralContainer)
            .alpha(if (isActive) 1f else 0.4f)
            .clickable(enabled = isActive, onClick = item.onClick)
            .padding(horizontal = 0.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // TopEnd anchors the badge at the icon's top-right corner. The offset then moves it
            // 6dp right and 4dp up, so it partly overhangs the icon.
            Box(contentAlignment = Alignment.TopEnd) {
                Icon(
                    imageVector = item.icon,
                    contentDescription = item.label,
                    modifier = Modifier.size(26.dp),
                    tint = if (isActive) CourierColors.info else CourierColors.textHint,
                )
                // A badge of zero or any negative count draws nothing.
                if (item.badge > 0) {
                    Box(
                        modifier = Modifier
                            .offset(x = 6.dp, y = (-4).dp)
                            .size(16.dp)
                            .background(Color(0xFFEF4444), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above nine collapse to "9+" so the text fits the 16dp circle: 12
                        // shows as "9+", while 9 shows as "9".
                        Text(
                            text = if (item.badge > 9) "9+" else "${item.badge}",
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                item.label,
                color = if (isActive) CourierColors.textPrimary else CourierColors.textHint,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
