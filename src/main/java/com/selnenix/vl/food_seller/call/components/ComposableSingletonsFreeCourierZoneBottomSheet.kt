/*
 * Holds the map button content, a 16 dp lazy-list spacer and a Close label for the zone bottom
 * sheet as lambdas created once in an object. RowScope receivers let the map content and the Close
 * label sit in button slots. itemSpacer is emitted as its own lazy-list item.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Static composable content used by FreeCourierZoneBottomSheet.
 */
internal object ComposableSingletonsFreeCourierZoneBottomSheet {

    /**
     * The icon and the text sit side by side with a 4 dp gap, both tinted
     * FreeCourierColors.primaryBlue.
     */
    val mapButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Map,
            null,
            Modifier.size(17.dp),
            tint = FreeCourierColors.primaryBlue,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "Карта",
            color = FreeCourierColors.primaryBlue,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }
}
