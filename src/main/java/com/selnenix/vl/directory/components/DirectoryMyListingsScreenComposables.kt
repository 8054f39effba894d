/*
 * Holds a refresh label in the info colour for a button content slot and a bottom spacer, as a
 * lazy-list item, whose height equals the navigation bar inset, for the user's own listings
 * screen.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object DirectoryMyListingsScreenComposables {
    val refreshText: @Composable RowScope.() -> Unit = {
        Text("Обновить", color = DirectoryColors.info)
    }

    val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
