package com.selnenix.vl.food_seller.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label of the sheet's confirming text button.
private val doneButtonLabel: @Composable (RowScope.() -> Unit) = {
    Text("Готово", fontWeight = FontWeight.Bold)
}
