/*
 * Holds reusable slot lambdas for the categories screen: a white person icon for the user's own
 * cards and a bottom spacer for a lazy list.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

object DirectoryCategoriesScreenComposables {
    val myCardsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = "Мои карточки", tint = Color.White)
    }
    /**
     * The spacer has no size of its own, so its height equals the navigation bar inset, which
     * keeps the last list item clear of the system bar.
     */
    val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
