package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

@Composable
private fun pointCardLabel(text: String) {
    Text(text)
}

// Updates the address of point A when first is set, otherwise the one of point B.
private fun pointCardFirstChanged(
    model: ErrandsViewModel,
    first: Boolean,
    value: String,
) = model.draft {
    // Exactly one point's address changes per call; copy keeps the other point's value as it was.
    copy(
        pointAAddress = if (first) value else pointAAddress,
        pointBAddress = if (first) pointBAddress else value,
    )
}

// Updates the note of point A when first is set, otherwise the one of point B.
private fun pointCardSecondChanged(
    model: ErrandsViewModel,
    first: Boolean,
    value: String,
) = model.draft {
    copy(
        pointANote = if (first) value else pointANote,
        pointBNote = if (first) pointBNote else value,
    )
}

private fun LazyListScope.detailsStep(
    state: ErrandsUiState,
    vm: ErrandsViewModel,
) {
    // Purchase errands show the description first with the total asked, then the purchase card,
    // and then the cargo card without kind chips under a size-only title. Other errands lead with
    // cargo and its kind chips, and leave out the total.
    if (state.isPurchaseKind) {
        item { DescriptionCard(draft = state.draft, model = vm, askTotal = true) }
        item { PurchaseCard(state = state, model = vm) }
        item { CargoCard(draft = state.draft, model = vm, hasKindChips = false) }
    } else {
        item { CargoCard(draft = state.draft, model = vm, hasKindChips = true) }
        item { DescriptionCard(draft = state.draft, model = vm, askTotal = false) }
    }
    // The time card is added last for both kinds.
    item { TimeCard(state = state, model = vm) }
}

@Composable
private fun CargoCard(
    draft: ErrandDraft,
    model: ErrandsViewModel,
    hasKindChips: Boolean,
) {
    CourierSectionCard {
        Text(
            text = if (hasKindChips) "Что везём" else "Габариты покупки",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        // Kind chips and their spacer appear only together with the "Что везём" title, so the two
        // flags must stay in step.
        if (hasKindChips) {
            Spacer(Modifier.height(10.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) { cargoCardTypeChips(draft = draft, model = model) }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Примерный вес",
            color = ErrandsColors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) { cargoCardWeightChips(draft = draft, model = model) }
        Spacer(Modifier.height(10.dp))
        // The field shows draft.size, so an edit appears only after cargoCardSizeChanged updates
        // the draft.
        OutlinedTextField(
            value = draft.size,
            onValueChange = { cargoCardSizeChanged(model = model, value = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { CargoSizeLabel() },
            placeholder = { CargoSizePlaceholder() },
            singleLine = true,
        )
    }
}
