package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.errands.ErrandSettlement

@Composable
private fun settlementSummary(settlement: ErrandSettlement, maxProduct: Int, deliveryFee: Int) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Prepaid splits the payment: the product amount goes to the courier before buying, so
        // only the delivery fee is due at the meeting. With 1500 and 200, that is 1500 up front
        // and 200 later, at most 1700 in all.
        if (settlement.prepaid) {
            Text(
                "Переведите курьеру до покупки: до $maxProduct ₽",
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "При встрече — только $deliveryFee ₽ за доставку. Всего до ${maxProduct + deliveryFee} ₽",
                color = ErrandsColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "Итого при встрече: до ${maxProduct + deliveryFee} ₽",
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "до $maxProduct ₽ за товар + $deliveryFee ₽ курьеру · ${settlement.title.lowercase()}",
                color = ErrandsColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 96dp label width keeps values aligned across rows.
        Text(label, modifier = Modifier.width(96.dp), color = ErrandsColors.textHint, style = MaterialTheme.typography.bodySmall)
        // A blank value shows as a dash, so the row never looks empty.
        Text(value.ifBlank { "—" }, modifier = Modifier.weight(1f), color = ErrandsColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
