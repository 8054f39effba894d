package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

@Composable
fun ColumnScope.kindCardContent(icon: ImageVector, title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Surface(shape = RoundedCornerShape(16.dp), color = ErrandsColors.tonalSurface) {
            // No content description, so accessibility services skip the icon; the title and
            // subtitle text carry the meaning.
            Icon(icon, null, tint = ErrandsColors.accent, modifier = Modifier.padding(12.dp).size(26.dp))
        }
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives the text all width left over after the icon and spacers, so the arrow
        // stays pinned to the end even with long titles.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = ErrandsColors.textPrimary)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textSecondary)
        }
        Spacer(Modifier.width(8.dp))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ErrandsColors.textHint, modifier = Modifier.size(22.dp))
    }
}

// ─── ЭТАП МАРШРУТА — заметно разные сценарии для ПОКУПКИ и ДОСТАВКИ ───────────
//   ПОКУПКА:   «Где купить» (+ подсказка) → «Куда привезти»
//   ДОСТАВКА: «Откуда забрать» (подъезд/этаж/ориентир) → «Куда доставить»
private fun LazyListScope.routeStep(state: ErrandsUiState, vm: ErrandsViewModel) {
    // Read once so both cards and the trailing note always agree on the same kind: purchase or
    // delivery.
    val purchase = state.isPurchaseKind()
    item {
        // The pickup or shop point is the filled card. Only the purchase variant gets a label, and
        // delivery passes null.
        PointCard(
            title = if (purchase) "Где купить" else "Откуда забрать",
            filled = true,
            state = state,
            vm = vm,
            label = if (purchase) "Магазин, аптека, рынок" else null,
            showShopHint = !purchase,
            addressPlaceholder = if (purchase) "Название магазина, ориентир" else "Подъезд, этаж, ориентир",
        )
    }
    item {
        PointCard(title = if (purchase) "Куда привезти" else "Куда доставить", filled = false, state = state, vm = vm)
    }
    // The item is emitted for both kinds, but its body is empty for delivery.
    item {
        if (purchase) {
            Text("Магазин можно не указывать", style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textHint)
        }
    }
}
