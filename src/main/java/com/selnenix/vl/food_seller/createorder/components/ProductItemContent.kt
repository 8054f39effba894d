/*
 * Draws one selectable product row in a lazy list. The entry at the given index is cast to a
 * product and compared with the selected id in the UI state. It is shown as a radio button, then
 * the name, then the price, with a divider below. Clicking the row or the radio button sends the
 * product id to onSelect. The row only redraws as selected once the state holder updates
 * selectedProductId.
 */
package com.selnenix.vl.food_seller.createorder.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.food_seller.call.components.FreeCourierColors
import com.selnenix.vl.food_seller.createorder.CreateOrderUiState

private class ProductItemContent(val items: List<Any?>, val state: CreateOrderUiState, val onSelect: (Int) -> Unit) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every entry in items must be a FoodSellerProductDto, or this cast throws a
        // ClassCastException. An index outside the list also throws.
        val product = items[index] as FoodSellerProductDto
        // Selection is worked out from the state on each composition and is not stored in this
        // class.
        val isSelected = product.id == state.selectedProductId
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(product.id) }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(
                selected = isSelected,
                onClick = { onSelect(product.id) },
                colors = RadioButtonDefaults.colors(
                    selectedColor = FreeCourierColors.primaryBlue,
                ),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // With weight 1f the name takes the width left after the radio button, spacers and
            // price, so the price stays at the end. A long name is cut to one line with an
            // ellipsis.
            Text(
                text = product.name,
                color = if (isSelected) FreeCourierColors.primaryBlue else FreeCourierColors.textPrimary,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The price value is printed without formatting, followed by a space and the ruble
            // sign.
            Text(
                text = "${product.price} ₽",
                color = FreeCourierColors.textSecondary,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
        }
        // The divider comes after the Row, not inside it, so every item, including the last, ends
        // with a line.
        HorizontalDivider(color = FreeCourierColors.cardBorder)
    }
}
