/*
 * Maps the app's semantic color names onto colors looked up at read time, either from the current
 * MaterialTheme color scheme or from LocalFoodExtraColors.current for the status, sale, savings
 * and nutrition shades the scheme does not have. Every property is a @Composable getter that
 * caches nothing, so it can only be read inside composition and always reflects whatever theme and
 * extra colors are provided above the caller.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object FoodColors {
    val textPrimary: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val textSecondary: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val textHint: Color @Composable get() = MaterialTheme.colorScheme.outline
    val brand: Color @Composable get() = MaterialTheme.colorScheme.primary
    val onBrand: Color @Composable get() = MaterialTheme.colorScheme.onPrimary
    val brandLight: Color @Composable get() = MaterialTheme.colorScheme.primaryContainer
    val onBrandLight: Color @Composable get() = MaterialTheme.colorScheme.onPrimaryContainer
    val screenBg: Color @Composable get() = MaterialTheme.colorScheme.background
    val cardBg: Color @Composable get() = MaterialTheme.colorScheme.surface
    /** Лёгкая поверхность для карточек. */
    val cardElevatedBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerLow
    /** Контейнер для группировки. */
    val cardTonalBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainer
    val fieldBg: Color @Composable get() = MaterialTheme.colorScheme.surfaceContainerHighest

    /**
     * From here on, the colors come from LocalFoodExtraColors instead of the Material scheme, so
     * overriding MaterialTheme alone leaves these values unchanged.
     */
    val statusOpen: Color @Composable get() = LocalFoodExtraColors.current.statusOpen
    val statusOpenBg: Color @Composable get() = LocalFoodExtraColors.current.statusOpenBg
    val statusOpenText: Color @Composable get() = LocalFoodExtraColors.current.statusOpenText
    val statusClosed: Color @Composable get() = LocalFoodExtraColors.current.statusClosed
    val statusClosedBg: Color @Composable get() = LocalFoodExtraColors.current.statusClosedBg

    /**
     * saleBadgeBg and saleAccent both read the same sale field, so changing that one value
     * recolors badges and accents together.
     */
    val saleBadgeBg: Color @Composable get() = LocalFoodExtraColors.current.sale
    val saleAccent: Color @Composable get() = LocalFoodExtraColors.current.sale
    val onSale: Color @Composable get() = LocalFoodExtraColors.current.onSale
    val oldPriceColor: Color @Composable get() = LocalFoodExtraColors.current.oldPrice
    val savingsBg: Color @Composable get() = LocalFoodExtraColors.current.savingsBg
    val savingsText: Color @Composable get() = LocalFoodExtraColors.current.savingsText

    val nutritionProteins: Color @Composable get() = LocalFoodExtraColors.current.nutritionProteins
    val nutritionFats: Color @Composable get() = LocalFoodExtraColors.current.nutritionFats
    val nutritionCarbs: Color @Composable get() = LocalFoodExtraColors.current.nutritionCarbs
    val nutritionCalories: Color @Composable get() = LocalFoodExtraColors.current.nutritionCalories

    /** Граница карточек (outlineVariant). */
    val cardBorder: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    /**
     * The divider uses the surfaceVariant role, not the outlineVariant role used by cardBorder, so
     * dividers and card borders can differ in tone.
     */
    val divider: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant
}
