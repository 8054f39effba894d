package com.selnenix.vl.profile.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Composable singletons for ProfileOverviewScreen.kt.
 */

// Lazy list item showing the theme switcher
internal val themeSwitcherItem: @Composable LazyItemScope.() -> Unit = { ProfileThemeSwitcher() }
