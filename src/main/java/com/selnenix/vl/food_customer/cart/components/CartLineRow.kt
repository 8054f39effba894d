package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.FoodCartLine
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.food_customer.shared.FoodColors

/** Позиция корзины: название с вариантом и добавками, сумма, количество и удаление. */
@Composable
fun CartLineRow(
    line: FoodCartLine,
    product: FoodPublicProductDto?,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row {
            Text(line.productName.ifBlank { product?.name.orEmpty() }, modifier = Modifier.weight(1f), color = FoodColors.textPrimary)
            Text("${line.unitPrice * line.quantity} ₽", fontWeight = FontWeight.Bold)
        }
        val details = listOfNotNull(line.variantName) + line.modifierNames
        if (details.isNotEmpty()) Text(details.joinToString(" · "), color = FoodColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        if (product == null || !product.isSellable) Text("Нет в наличии", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            CompactQuantityStepper(line.quantity, onMinus, onPlus)
            Row(Modifier.weight(1f)) {}
            TextButton(onClick = onRemove, content = FoodCustomerCartScreenSingletons.DeleteTextLambda)
        }
    }
}

@Composable
fun CompactQuantityStepper(qty: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onMinus, modifier = Modifier.size(32.dp), content = CartLineRowSingletons.RemoveIconLambda)
        Text("$qty", style = MaterialTheme.typography.titleSmall)
        IconButton(onClick = onPlus, modifier = Modifier.size(32.dp), content = CartLineRowSingletons.AddIconLambda)
    }
}
