/*
 * Holds the show-more label for the profile balance card as one shared RowScope slot lambda.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val showMoreButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Показать ещё", fontSize = 14.sp)
}
