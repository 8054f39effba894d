/*
 * Renders one row of an address suggestion list, showing the suggestion text and, for non-house
 * results, a small street or settlement label; tapping the row passes that suggestion to onPick.
 */
package com.selnenix.vl.addresspicker.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selnenix.vl.R
import com.selnenix.vl.addresspicker.AddressSuggestionDto

@Composable
internal fun SuggestionItem(items: List<AddressSuggestionDto>, i: Int, onPick: (AddressSuggestionDto) -> Unit) {
    // i must be a valid index into items, otherwise this lookup throws before anything is drawn.
    val item = items[i]
    // Skipping the divider for index 0 puts separators only between rows, so three rows get two
    // dividers.
    if (i > 0) {
        HorizontalDivider(color = AddressPickerColors.textHint.copy(alpha = 0.18f))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onPick(item)
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item.value,
            color = AddressPickerColors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        if (!item.isHouse) {
            Text(
                text = stringResource(
                    if (item.level == "street") {
                        R.string.address_map_picker_suggest_street
                    } else {
                        R.string.address_map_picker_suggest_settlement
                    },
                ),
                modifier = Modifier.padding(top = 2.dp),
                color = AddressPickerColors.textHint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
