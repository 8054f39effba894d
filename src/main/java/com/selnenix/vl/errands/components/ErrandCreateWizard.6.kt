package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandCategory
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandsViewModel

@Composable
private fun FlowRowScope.cargoCategoryChips(draft: ErrandDraft, model: ErrandsViewModel) {
    // PURCHASE is left out of this row, so it can never be picked here, and a draft already
    // holding its key shows no chip selected.
    ErrandCategory.entries.filterNot { it == ErrandCategory.PURCHASE }.forEach { category ->
        FilterChip(
            selected = draft.category == category.key,
            onClick = {
                model.draft { it.copy(category = category.key) }
            },
            label = { Text(category.title) },
            colors = errandChipColors(),
            border = null,
        )
    }
}

@Composable
private fun FlowRowScope.cargoWeightChips(draft: ErrandDraft, model: ErrandsViewModel) {
    // A chip is selected only on exact equality with draft.weightKg, so a weight not among the
    // presets leaves every chip unselected.
    WEIGHT_PRESETS.forEach { (kg, label) ->
        FilterChip(
            selected = draft.weightKg == kg,
            onClick = {
                // Tapping the selected preset again clears the weight
                model.draft { it.copy(weightKg = if (it.weightKg == kg) null else kg) }
            },
            label = { Text(label) },
            colors = errandChipColors(),
            border = null,
        )
    }
}

/**
 * The note is stored exactly as typed, so clearing it leaves an empty string rather than null.
 */
private fun cargoNoteChanged(model: ErrandsViewModel, value: String) {
    model.draft { it.copy(note = value) }
}

/**
 * isBuying only swaps the heading and placeholder texts; both modes write the same description
 * field.
 */
@Composable
private fun DescriptionCard(draft: ErrandDraft, model: ErrandsViewModel, isBuying: Boolean) {
    CourierSectionCard {
        Text(
            text = if (isBuying) "Что купить" else "Что нужно сделать",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = draft.description,
            onValueChange = { value ->
                model.draft { it.copy(description = value) }
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(if (isBuying) "Молоко 2 шт, хлеб, яйца С0 — десяток" else "Например: забрать документы у охраны и отвезти в офис")
            },
            minLines = 3,
        )
    }
}
