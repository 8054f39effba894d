/*
 * Declares fixed chip lists for the period and point-status filters, plus a horizontally scrolling
 * row that renders any such list as selectable pill chips. The row holds no selection state. The
 * caller passes selectedId and updates it from onSelect, which receives the tapped chip's id. Chip
 * colors come from PartnerColors.info and the current MaterialTheme scheme.
 */
package com.selnenix.vl.partner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.partner.PartnerColors

/** Period-selector chip definitions. */
val periodChips = listOf(
    PartnerChip("today", "Сегодня"),
    PartnerChip("7d", "7 дней"),
    PartnerChip("month", "Месяц"),
    PartnerChip("custom", "Период"),
)

/** Finance-specific period chips. */
val periodChipsFinance = listOf(
    PartnerChip("today", "Сегодня"),
    PartnerChip("7d", "7 дней"),
    PartnerChip("30d", "30 дней"),
    PartnerChip("month", "Месяц"),
)

/** Delivery point status filter chips. */
val pointStatusChips = listOf(
    PartnerChip("all", "Все"),
    PartnerChip("open", "Открытые"),
    PartnerChip("closed", "Закрытые"),
)

/**
 * Selection is by id equality. For example, passing periodChips with selectedId "30d" highlights
 * nothing, because "30d" exists only in periodChipsFinance.
 */
@Composable
fun PartnerFilterChipRow(
    chips: List<PartnerChip>,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding comes after horizontalScroll, so it sits inside the scrolled content and moves
    // with the chips. Chips that exceed the width scroll instead of wrapping.
    Row(
        modifier = modifier
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index only decides whether to add the leading gap. Four chips therefore get three
        // gaps, 24dp in total.
        chips.forEachIndexed { index, chip ->
            val selected = chip.id == selectedId
            // 8dp gap before every chip but the first, 14dp horizontal inner padding
            val chipShape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
            // The start padding comes before clip and background, so the gap stays outside the
            // filled pill. Placing clickable after clip confines the touch ripple to the rounded
            // shape. A selected chip is filled with info and has a transparent border. An
            // unselected chip has a surface fill with an info outline.
            Row(
                modifier = Modifier
                    .then(if (index > 0) Modifier.padding(start = 8.dp) else Modifier)
                    .height(32.dp)
                    .clip(chipShape)
                    .background(
                        if (selected) PartnerColors.info
                        else MaterialTheme.colorScheme.surface
                    )
                    .border(
                        width = 1.dp,
                        color = if (selected) Color.Transparent else PartnerColors.info,
                        shape = chipShape,
                    )
                    .clickable { onSelect(chip.id) }
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text color inverts with the background: onPrimary on the info fill when
                // selected, and info on the surface when not.
                Text(
                    text = chip.label,
                    color = if (selected) MaterialTheme.colorScheme.onPrimary
                    else PartnerColors.info,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
