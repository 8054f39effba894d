/*
 * Gives FreeCourier composables one shared palette. Fixed colors are plain vals and can be read
 * anywhere. Theme-dependent colors are @Composable getters that read MaterialTheme.colorScheme or
 * isSystemInDarkTheme each time they are accessed, so they can only be read during composition.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Центральное хранилище цветов для FreeCourier UI.
 * 
 * ✅ Цвета, зависящие от темы, берутся из MaterialTheme или из isSystemInDarkTheme
 * ✅ Поддержка светлой/темной темы из коробки
 * ✅ Единый источник правды для всех компонентов FreeCourier
 */
object FreeCourierColors {
    // Градиент (статичный, не зависит от темы)
    val gradientStart = Color(0xFF1D4ED8)
    val gradientEnd = Color(0xFF2563EB)
    
    // Текст и границы карточек (используем MaterialTheme для адаптации)
    val textPrimary: Color
        /**
         * The getter reads the colorScheme of the nearest MaterialTheme at the call site, so a
         * nested theme override changes the result for that subtree.
         */
        @Composable get() = MaterialTheme.colorScheme.onSurface
    
    val textSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    
    val textHint: Color
        @Composable get() = MaterialTheme.colorScheme.outline
    
    val cardBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surface
    
    val cardBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant
    
    val screenBackground: Color
        @Composable get() = MaterialTheme.colorScheme.background
    
    /**
     * These two are fixed and ignore the theme, unlike the primaryBlue getter below.
     */
    val primaryBlueBorder = Color(0xFF93C5FD)
    val crystalPurple = Color(0xFF7C3AED)
    
    val inputBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outline
    
    val inputBackground: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceVariant
    
    val primaryBlue: Color
        @Composable get() = MaterialTheme.colorScheme.primary
    
    val primaryBlueLight: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer
    
    val onlineGreen: Color
        /**
         * The dark check uses the system setting, not the MaterialTheme scheme. If the app forces
         * a theme that differs from the system, this color and the warning colors can mismatch the
         * rest of the palette.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF34D399) else Color(0xFF10B981)
    
    val error: Color
        @Composable get() = MaterialTheme.colorScheme.error
    
    val errorLight: Color
        @Composable get() = MaterialTheme.colorScheme.errorContainer
    
    val warningContainer: Color
        /**
         * warningContainer and warningText flip together on the same check, so the text is paired
         * with its matching background.
         */
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFF4A3A12) else Color(0xFFFFF3CD)
    
    val warningText: Color
        @Composable get() = if (isSystemInDarkTheme()) Color(0xFFFFE08A) else Color(0xFF8A5A00)
    
    /**
     * Unlike the other chip colors, this border is fixed and ignores the theme.
     */
    val chipSelectedBorder = Color(0xFF9DB9FF)
    
    val chipSelectedBg: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer
    
    val chipUnselectedBg: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceVariant
    
    val chipUnselectedBorder: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant
    
    val chipSelectedText: Color
        @Composable get() = MaterialTheme.colorScheme.primary
    
    val chipUnselectedText: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
