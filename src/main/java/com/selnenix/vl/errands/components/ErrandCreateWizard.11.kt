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
