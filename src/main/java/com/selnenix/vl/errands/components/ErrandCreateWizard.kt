package com.selnenix.vl.errands.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandKind
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

/**
 * Each pair is an upper weight bound in kilograms and its label, e.g. 5 to "до 5 кг".
 */
private val WEIGHT_PRESETS = listOf(1 to "до 1 кг", 5 to "до 5 кг", 10 to "до 10 кг", 20 to "до 20 кг")

@Composable
fun ErrandCreateWizard(
    state: ErrandsUiState,
    vm: ErrandsViewModel,
    modifier: Modifier = Modifier,
) {
    // The step index is ignored until a kind is chosen; the early return keeps the picker from
    // rendering together with the wizard list.
    if (state.createKind == null) {
        ErrandKindPicker(state, vm, modifier)
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { CourierHeroHeader() }
        // Any step other than 0 or 1, including negative values or values past 2, renders the
        // payment step.
        when (state.createStep) {
            0 -> routeStep(state, vm)
            1 -> detailsStep(state, vm)
            else -> paymentStep(state, vm)
        }
        item { CourierFooter() }
    }
}

/** Lets the user choose the kind of errand while none is chosen yet. */
@Composable
private fun ErrandKindPicker(
    state: ErrandsUiState,
    model: ErrandsViewModel,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(6.dp))
        Text("Что нужно сделать?", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        KindCard(
            vector = Icons.Default.Inventory2,
            title = "Отвезти",
            description = "Забрать в одном месте и доставить в другое",
            onClick = { model.chooseKind(ErrandKind.DELIVERY) },
        )
        // The purchase option appears only when state.settlements is non-empty; otherwise delivery
        // is the only kind offered.
        if (state.settlements.isNotEmpty()) {
            KindCard(
                vector = Icons.Default.ShoppingCart,
                title = "Купить и привезти",
                description = "Курьер сходит в магазин за покупкой — оплату товара выберете на следующем шаге",
                onClick = { model.chooseKind(ErrandKind.PURCHASE) },
            )
        }
    }
}

@Composable
private fun KindCard(vector: ImageVector, title: String, description: String, onClick: () -> Unit) {
    // The click modifier covers the whole card, so tapping anywhere on it chooses the kind.
    CourierSectionCard(modifier = Modifier.clickable(onClick = onClick), radius = 18.dp) {
        KindCardContent(vector, title, description)
    }
}
