package com.selnenix.vl.food_customer.catalog.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.FoodPublicBundleDto
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogUiState
import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogViewModel
import com.selnenix.vl.food_customer.cart.components.CompactQuantityStepper
import com.selnenix.vl.food_customer.shared.FoodBottomBar
import com.selnenix.vl.food_customer.shared.FoodChoiceChip
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodErrorState
import com.selnenix.vl.food_customer.shared.FoodPriceText
import com.selnenix.vl.food_customer.shared.FoodTopBar

/**
 * Меню заведения: категории, наборы, сетка товаров и нижняя панель корзины с суммой.
 * Значки в шапке показывают число активных заказов и единиц в корзине.
 */
@Composable
fun FoodCustomerCatalogScreen(
    viewModel: FoodCustomerCatalogViewModel,
    onBack: () -> Unit,
    onOpenProduct: (FoodPublicProductDto, Boolean) -> Unit,
    onOpenBundle: (FoodPublicBundleDto, Boolean) -> Unit,
    onOpenCart: () -> Unit,
    onOpenOrders: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val content = uiState as? FoodCustomerCatalogUiState.Content
    FoodCustomerTheme {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            FoodTopBar(
                title = content?.storefront?.title ?: viewModel.storefrontTitle,
                onBack = onBack,
                actions = {
                    if (viewModel.userId > 0) {
                        IconButton(onClick = onOpenOrders) {
                            BadgedBox(badge = { if ((content?.activeOrdersCount ?: 0) > 0) Badge { Text("${content?.activeOrdersCount}") } }) {
                                Box(Modifier.clip(RoundedCornerShape(50)).background(FoodColors.brand).padding(6.dp), content = ComposableSingletonsFoodCustomerCatalogScreen.ordersBadgeIcon)
                            }
                        }
                    }
                    IconButton(onClick = onOpenCart) {
                        BadgedBox(badge = { if ((content?.cartItemCount ?: 0) > 0) Badge { Text("${content?.cartItemCount}") } }) {
                            Box(Modifier.clip(RoundedCornerShape(50)).background(FoodColors.brand).padding(6.dp), content = ComposableSingletonsFoodCustomerCatalogScreen.cartBadgeIcon)
                        }
                    }
                },
            )
            when (val state = uiState) {
                FoodCustomerCatalogUiState.Loading -> LazyVerticalGrid(columns = GridCells.Fixed(2), contentPadding = PaddingValues(12.dp)) {
                    items(4) { ComposableSingletonsFoodCustomerCatalogScreen.productCardSkeleton() }
                }
                is FoodCustomerCatalogUiState.Error -> FoodErrorState(state.message, onRetry = viewModel::refresh)
                is FoodCustomerCatalogUiState.Content -> {
                    if (state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
                    CatalogGrid(state, viewModel, onOpenProduct, onOpenBundle, Modifier.weight(1f))
                    if (state.cartItemCount > 0) {
                        FoodBottomBar {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AnimatedContent(targetState = state.cartTotal, modifier = Modifier.weight(1f), label = "total", content = ComposableSingletonsFoodCustomerCatalogScreen.animatedTotalPrice)
                                Button(onClick = onOpenCart) { Text("Корзина") }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CatalogGrid(
    state: FoodCustomerCatalogUiState.Content,
    viewModel: FoodCustomerCatalogViewModel,
    onOpenProduct: (FoodPublicProductDto, Boolean) -> Unit,
    onOpenBundle: (FoodPublicBundleDto, Boolean) -> Unit,
    modifier: Modifier,
) {
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier,
        contentPadding = PaddingValues(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(span = full) {
            Text(
                if (state.canOrderNow) "Принимает заказы" else "Сейчас не принимает заказы",
                color = if (state.canOrderNow) FoodColors.statusOpenText else FoodColors.statusClosed,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (state.categories.size > 1) {
            item(span = full) {
                val categories = state.categories
                val chip = CategoryRowItem(categories, state.selectedCategoryId, viewModel::selectCategory)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { FoodChoiceChip(label = "Все", selected = state.selectedCategoryId == null, onClick = { viewModel.selectCategory(null) }) }
                    items(categories.size, key = { categories[it].first }) { chip(this, it) }
                }
            }
        }
        if (state.bundles.isNotEmpty()) {
            item(span = full, content = ComposableSingletonsFoodCustomerCatalogScreen.combosHeaderItem)
            item(span = full) {
                val row = BundleRowItem(state.bundles) { onOpenBundle(it, state.canOrderNow) }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(state.bundles.size, key = { state.bundles[it].id }) { row(this, it) }
                }
            }
        }
        item(span = full, content = ComposableSingletonsFoodCustomerCatalogScreen.menuHeaderItem)
        val products = state.visibleProducts
        if (products.isEmpty()) item(span = full, content = ComposableSingletonsFoodCustomerCatalogScreen.emptyCategoryItem)
        val cell = CatalogProductItem(products, onOpenProduct, state, viewModel::setQuantity)
        items(products.size, key = { products[it].id }) { cell(this, it) }
    }
}

/**
 * Карточка товара в сетке меню: фото, название, цена и количество в корзине (−/+, до 99, как в
 * старом каталоге); недоступный товар помечен, товар с вариантами и добавками собирается на своём
 * экране.
 */
@Composable
fun ProductCard(product: FoodPublicProductDto, quantity: Int, onQuantityChange: (Int) -> Unit, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = FoodColors.cardElevatedBg) {
        Column {
            Box {
                AsyncImage(
                    model = NewsApi.resolveMediaUrl(product.imageUrl),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1.2f).background(FoodColors.fieldBg),
                )
                if (!product.isSellable) {
                    Surface(modifier = Modifier.padding(6.dp), shape = RoundedCornerShape(6.dp), color = Color.Black.copy(alpha = 0.6f), contentColor = Color.White, content = ComposableSingletonsFoodCustomerCatalogScreen.outOfStockLabel)
                } else if ((product.oldPrice ?: 0) > product.price) {
                    Surface(modifier = Modifier.padding(6.dp), shape = RoundedCornerShape(6.dp), color = FoodColors.saleBadgeBg, contentColor = FoodColors.onSale, content = ComposableSingletonsFoodCustomerCatalogScreen.discountBadgeLabel)
                }
            }
            Column(Modifier.padding(8.dp)) {
                Text(product.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = FoodColors.textPrimary)
                FoodPriceText(price = product.displayPrice, oldPrice = product.oldPrice)
                if (product.isSellable && !product.isAdvanced) {
                    CompactQuantityStepper(quantity, onMinus = { onQuantityChange((quantity - 1).coerceAtLeast(0)) }, onPlus = { onQuantityChange((quantity + 1).coerceAtMost(99)) })
                }
            }
        }
    }
}

/** Карточка набора в горизонтальной ленте. */
@Composable
fun BundleCatalogCard(bundle: FoodPublicBundleDto, onClick: () -> Unit) {
    Surface(modifier = Modifier.width(180.dp).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = FoodColors.cardTonalBg) {
        Column(Modifier.padding(10.dp)) {
            Text(bundle.title, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, color = FoodColors.textPrimary)
            bundle.price?.let { price ->
                Text((if (bundle.priceFrom) "от " else "") + "$price ₽", color = FoodColors.brand, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
