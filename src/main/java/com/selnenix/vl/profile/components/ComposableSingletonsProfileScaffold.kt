package com.selnenix.vl.profile.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable singletons for ProfileScaffold.kt.
 */

// Back navigation icon tinted with the primary text color
internal val scaffoldBackIcon: @Composable () -> Unit = { 
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = ProfileColors.textPrimary) 
}
