/*
 * Shared card and heading for the seller storefront and product screens. The card takes the
 * theme's large shape and its border from StorefrontColors, while its fill stays the Surface
 * default. The heading uses the theme's labelLarge style in semibold secondary text.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The seller screens' card: full width, outlined, 16dp inside. */
@Composable
fun SectionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        border = BorderStroke(1.dp, StorefrontColors.cardBorder),
    ) {
        // Children are placed in this Column with a 16dp inset, so callers only stack them.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A section's small bold heading. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = StorefrontColors.textSecondary, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}
