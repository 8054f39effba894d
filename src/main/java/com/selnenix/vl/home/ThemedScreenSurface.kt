/*
 * Matches the system bar icon style to the theme background and fills the screen with a themed
 * Surface. ThemedSystemBars runs its SideEffect after each successful composition, finds the
 * hosting Activity's window and sets light or dark bar appearance. ThemedScreenSurface calls it
 * before drawing its content.
 */
package com.selnenix.vl.home

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun ThemedSystemBars(
    statusBarHidden: Boolean = false
) {
    val view = LocalView.current
    val scheme = MaterialTheme.colorScheme
    // Luminance above 0.5 counts as a light background; for example, white (1.0) turns on
    // light-appearance bars, so the icons are drawn dark.
    val lightSystemBars = scheme.background.luminance() > 0.5f
    SideEffect {
        // Walk the ContextWrapper chain to find the hosting Activity.
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
        val window = activity?.window
        // With no Activity in the context chain there is no window to style, so the bars are left
        // unchanged.
        if (window == null) return@SideEffect
        WindowCompat.getInsetsController(window, view).apply {
            // A hidden status bar always gets the non-light appearance, whatever the background.
            isAppearanceLightStatusBars = !statusBarHidden && lightSystemBars
            isAppearanceLightNavigationBars = lightSystemBars
        }
    }
}

@Composable
fun ThemedScreenSurface(content: @Composable () -> Unit) {
    ThemedSystemBars()
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
        content = content
    )
}
