/*
 * Holds fixed composable lambdas for the food catalog screen: grid header and empty-state items,
 * an animated total price, a loading placeholder for a product card, cart and orders badge icons,
 * and small stock and discount labels. Each is a val on a singleton object, so callers get the
 * same lambda instance on every recomposition instead of building a new one. The receiver type of
 * each lambda decides which slot it fits: LazyGridItemScope ones go into lazy grid items, the
 * AnimatedContentScope one into AnimatedContent content, and BoxScope ones into box-scoped
 * content. No lambda keeps state; theme colors and typography are read each time it composes.
 */
package com.selnenix.vl.food_customer.catalog.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.food_customer.shared.FoodEmptyState
import com.selnenix.vl.food_customer.shared.FoodSectionHeader
import com.selnenix.vl.food_customer.shared.FoodSkeletonBlock

internal object ComposableSingletonsFoodCustomerCatalogScreen {

    /**
     * Color and typography come from the MaterialTheme around the grid, so the header follows
     * theme changes without being rebuilt.
     */
    val menuHeaderItem: @Composable ((LazyGridItemScope).() -> Unit) = @Composable {
        Text(
            "Меню",
            color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.SemiBold,
            style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 4.dp)
        )
    }

    val combosHeaderItem: @Composable ((LazyGridItemScope).() -> Unit) = @Composable {
        FoodSectionHeader("Наборы и комбо", modifier = Modifier.padding(top = 2.dp))
    }

    val emptyCategoryItem: @Composable ((LazyGridItemScope).() -> Unit) = @Composable {
        FoodEmptyState(text = "В этой категории пока нет товаров", icon = Icons.Outlined.RestaurantMenu)
    }

    /**
     * Gets the current target value from AnimatedContent and prints it as-is with a ruble sign, so
     * 1250 shows as "1250 ₽" with no digit grouping or decimals.
     */
    val animatedTotalPrice: @Composable ((AnimatedContentScope).(Int) -> Unit) = @Composable { target ->
        Text(
            "$target ₽",
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.titleLarge
        )
    }

    /**
     * Roughly mirrors a card's layout: a 132 dp image block, a full-width title line, then lines
     * at 60% and 45% width. It takes no receiver, so it can be placed in any composable content.
     */
    val productCardSkeleton: @Composable (() -> Unit) = @Composable {
        Column(modifier = Modifier.padding(8.dp)) {
            FoodSkeletonBlock(modifier = Modifier.fillMaxWidth(), height = 132.dp, radius = 10.dp)
            Spacer(Modifier.height(6.dp))
            FoodSkeletonBlock(modifier = Modifier.fillMaxWidth(), height = 12.dp)
            Spacer(Modifier.height(4.dp))
            FoodSkeletonBlock(modifier = Modifier.fillMaxWidth(0.6f), height = 10.dp)
            Spacer(Modifier.height(6.dp))
            FoodSkeletonBlock(modifier = Modifier.fillMaxWidth(0.45f), height = 14.dp)
        }
    }

    /**
     * The tint is always white and ignores the theme, so the surrounding badge or button must give
     * enough contrast.
     */
    val cartBadgeIcon: @Composable ((BoxScope).() -> Unit) = @Composable {
        Icon(Icons.Default.ShoppingCart, contentDescription = "Корзина", tint = Color.White)
    }

    val ordersBadgeIcon: @Composable ((BoxScope).() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Outlined.ReceiptLong, contentDescription = "Мои заказы", tint = Color.White)
    }

    /**
     * Sets only the text, padding and type style. Color and background come from the container it
     * is placed in.
     */
    val outOfStockLabel: @Composable (() -> Unit) = @Composable {
        Text("Нет в наличии", modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp), style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
    }

    val discountBadgeLabel: @Composable (() -> Unit) = @Composable {
        Text("%", modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp), fontWeight = FontWeight.Bold, style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
    }
}
