/*
 * The storefront's status card at the top of the cabinet: open, closed or inactive with a colored
 * dot, the next opening time while closed, a switch that opens or closes the storefront and a
 * button to its basics. Also the placeholder blocks shown while the storefront loads.
 */
package com.selnenix.vl.food_seller.storefront.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R

/**
 * An inactive storefront shows the inactive state and a disabled switch, as the view model refuses
 * to open or close it; the switch is also disabled while a save runs.
 */
@Composable
fun StorefrontStatusCard(
    isActive: Boolean,
    isOpen: Boolean,
    exists: Boolean,
    isSaving: Boolean,
    nextOpeningText: String?,
    onToggleActive: () -> Unit,
    onEditBasics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val (label, color) = when {
        !isActive -> "Витрина неактивна" to StorefrontColors.statusInactive
        isOpen -> "Открыто" to StorefrontColors.statusOpen
        else -> "Закрыто" to StorefrontColors.statusClosed
    }
    SectionCard(modifier = modifier) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(color, CircleShape))
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(label, color = StorefrontColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                if (!exists) {
                    Text(stringResource(R.string.food_seller_storefront_not_created), color = StorefrontColors.textSecondary, fontSize = 12.sp)
                }
                if (nextOpeningText != null) {
                    Text(nextOpeningText, color = StorefrontColors.textSecondary, fontSize = 12.sp)
                }
            }
            Switch(checked = isActive && isOpen, onCheckedChange = { onToggleActive() }, enabled = isActive && !isSaving)
        }
        TextButton(onClick = onEditBasics) { Text(stringResource(R.string.food_seller_storefront_basics)) }
    }
}

/** Grey blocks in the places of the status card and the quick actions. */
@Composable
fun StorefrontShimmer() {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(96, 180, 120).forEach { height ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(height.dp)
                    .background(StorefrontColors.imagePlaceholder, RoundedCornerShape(16.dp)),
            )
        }
    }
}
