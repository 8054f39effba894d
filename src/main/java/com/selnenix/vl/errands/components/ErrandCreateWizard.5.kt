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
    it.copy(
        pointAAddress = if (first) value else it.pointAAddress,
        pointBAddress = if (first) it.pointBAddress else value,
    )
}

// Updates the note of point A when first is set, otherwise the one of point B.
private fun pointCardSecondChanged(
    model: ErrandsViewModel,
    first: Boolean,
    value: String,
) = model.draft {
    it.copy(
        pointANote = if (first) value else it.pointANote,
        pointBNote = if (first) it.pointBNote else value,
    )
}
