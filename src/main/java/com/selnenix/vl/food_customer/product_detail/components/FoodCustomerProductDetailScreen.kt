/*
 * Builds the customer product card from the view model's uiState. The layout has three parts: a
 * top bar, a LazyColumn whose sections appear only when their data is present, and a bottom bar
 * that stays pinned. Every choice the user makes goes back to a view model method: variant,
 * modifier option, ingredients toggle, quantity and quick-add. The screen then redraws from the
 * updated state. Navigation is left to the three callbacks. AdditionCard draws one compact tile
 * for the "С этим берут" row.
 */
package com.selnenix.vl.food_customer.product_detail.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.FoodPublicProductDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.food_customer.product_detail.FoodCustomerProductDetailViewModel
import com.selnenix.vl.food_customer.shared.FoodBottomBar
import com.selnenix.vl.food_customer.shared.FoodChoiceChip
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodOptionRow
import com.selnenix.vl.food_customer.shared.FoodPriceText
import com.selnenix.vl.food_customer.shared.FoodPrimaryAction
import com.selnenix.vl.food_customer.shared.FoodSectionHeader
import com.selnenix.vl.food_customer.shared.FoodTopBar
import com.selnenix.vl.food_customer.shared.addOneIcon
import com.selnenix.vl.food_customer.shared.removeOneIcon

/**
 * Карточка товара: фото, цена, КБЖУ, состав, выбор варианта и добавок, количество и
 * «В корзину»; внизу — другие товары той же категории.
 */
@Composable
fun FoodCustomerProductDetailScreen(
    viewModel: FoodCustomerProductDetailViewModel,
    onBack: () -> Unit,
    onAddToCart: () -> Unit,
    onOpenLinkedProduct: (FoodPublicProductDto) -> Unit,
) {
    // Everything below is drawn from this one state read. Because configuration is accessed with
    // ?. and orEmpty(), a product with no advanced configuration simply shows no variant or
    // modifier sections.
    val state = viewModel.uiState
    val configuration = state.product.advancedConfiguration
    FoodCustomerTheme {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            FoodTopBar(title = state.name, onBack = onBack)
            // weight(1f) gives the list all the height left between the top and bottom bars, so
            // the bottom bar never scrolls away.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The pager item exists only when there is at least one image. Its page count is
                // passed as a lambda, so it follows the size of allImages on each read.
                if (state.allImages.isNotEmpty()) {
                    item {
                        // This state is remembered inside the lazy item, so the current page
                        // belongs to that item's composition.
                        val pager = rememberPagerState { state.allImages.size }
                        // aspectRatio(1.4f) fixes the height from the width: a 350 dp wide pager
                        // is 250 dp tall. Crop then fills that box whatever the photo's own
                        // proportions.
                        HorizontalPager(pager, modifier = Modifier.fillMaxWidth().aspectRatio(1.4f)) { page ->
                            AsyncImage(state.allImages[page], contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().background(FoodColors.fieldBg))
                        }
                    }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // oldPrice is passed only when hasDiscount is set. FoodPriceText also
                        // requires oldPrice to be greater than price before it strikes it through.
                        FoodPriceText(price = state.currentUnitPrice, oldPrice = state.oldPrice.takeIf { state.hasDiscount })
                        if (state.hasDiscount) Text("Выгода ${state.savings} ₽", color = FoodColors.savingsText, style = MaterialTheme.typography.bodySmall)
                        if (state.description.isNotBlank()) Text(state.description, color = FoodColors.textSecondary)
                        // canOrder also drives the enabled flag of the bottom "В корзину" button.
                        if (!state.canOrder) Text("Сейчас заказать нельзя", color = MaterialTheme.colorScheme.error)
                    }
                }
                // Negative values are treated as absent and dropped, and the rest are rounded to
                // whole numbers. For example, calories 245.6 with proteins -1 gives just "ккал
                // 246". If all four are negative, the line is empty.
                if (state.hasNutrition) {
                    item {
                        Text(
                            listOf("ккал" to state.calories, "белки" to state.proteins, "жиры" to state.fats, "углеводы" to state.carbs)
                                .filter { it.second >= 0 }.joinToString(" · ") { (label, value) -> "$label ${"%.0f".format(value)}" },
                            color = FoodColors.textSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                if (state.hasIngredients) {
                    item {
                        // The whole block, header included, is the tap target. The expanded flag
                        // lives in the view model state, not in this composable.
                        Column(Modifier.clickable(onClick = viewModel::toggleIngredients)) {
                            // The arrow in the header mirrors isIngredientsExpanded, and the
                            // ingredients text is drawn only while it is true.
                            FoodSectionHeader(if (state.isIngredientsExpanded) "Состав ▲" else "Состав ▼")
                            if (state.isIngredientsExpanded) Text(state.ingredients, color = FoodColors.textSecondary)
                        }
                    }
                }
                // Only active variants are shown, in ascending sortOrder. The chip label adds the
                // price delta with an explicit plus for positive values; a negative number already
                // carries its minus. For example, +50 gives "Large +50 ₽", -30 gives "Small -30
                // ₽", and 0 adds nothing.
                val variants = configuration?.variants.orEmpty().filter { it.isActive }.sortedBy { it.sortOrder }
                if (variants.isNotEmpty()) {
                    item {
                        FoodSectionHeader("Вариант")
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // A chip is selected when its id equals selection.variantId. If that
                            // id is null or matches no shown variant, no chip is highlighted.
                            variants.forEach { variant ->
                                FoodChoiceChip(
                                    text = variant.name + if (variant.priceDelta != 0) " ${if (variant.priceDelta > 0) "+" else ""}${variant.priceDelta} ₽" else "",
                                    selected = state.selection.variantId == variant.id,
                                    onClick = { viewModel.selectVariant(variant.id) },
                                )
                            }
                        }
                    }
                }
                // Each active group, sorted by sortOrder, becomes its own lazy item keyed by
                // "group-" plus its id. LazyColumn requires keys to be unique, so two groups with
                // the same id would clash.
                configuration?.modifierGroups.orEmpty().filter { it.isActive }.sortedBy { it.sortOrder }.forEach { group ->
                    item(key = "group-${group.id}") {
                        Column {
                            // A trailing " *" marks a required group.
                            FoodSectionHeader(group.name + if (group.isRequired) " *" else "")
                            // A validation message for this group, if any, is shown directly under
                            // its header.
                            state.selectionValidation.errorsByGroup[group.id]?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                            // Only active options are listed. An option counts as selected when
                            // its id is in modifierOptionIds, and a tap sends both the group id
                            // and the option id to toggleOption.
                            group.options.filter { it.isActive }.sortedWith(ModifierSortOrderComparator()).forEach { option ->
                                FoodOptionRow(
                                    title = option.name + if (option.priceDelta != 0) " ${if (option.priceDelta > 0) "+" else ""}${option.priceDelta} ₽" else "",
                                    selected = option.id in state.selection.modifierOptionIds,
                                    onClick = { viewModel.toggleOption(group.id, option.id) },
                                )
                            }
                        }
                    }
                }
                // An error not tied to any group is added as a separate item after all the groups.
                state.selectionValidation.generalError?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
                if (state.additions.isNotEmpty()) {
                    item {
                        FoodSectionHeader("С этим берут")
                        // card is built once and then called with the LazyRow item scope and the
                        // item index. Items are keyed by addition id, which must therefore be
                        // unique within the row.
                        val card = PopularAdditionCardItem(state.additions, state.isStorefrontOpen, viewModel::addAdditionToCart, onOpenLinkedProduct)
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            items(state.additions.size, key = { state.additions[it].id }) { card(this, it) }
                        }
                    }
                }
            }
            // The bottom bar sits outside the LazyColumn, so the quantity controls and the total
            // stay visible while the list scrolls.
            FoodBottomBar { Row(verticalAlignment = Alignment.CenterVertically) {
                // Quantity changes go straight to the view model. Any lower or upper bound is
                // applied there, not here.
                IconButton(onClick = viewModel::decrement, content = removeOneIcon)
                Text("${state.selectedQty}", style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = viewModel::increment, content = addOneIcon)
                // The supporting text is unit price times quantity: 320 ₽ × 3 shows "960 ₽". The
                // button is disabled when canOrder is false. A tap only calls onAddToCart; this
                // screen makes no view model call for it.
                FoodPrimaryAction(
                    text = "В корзину",
                    onClick = onAddToCart,
                    modifier = Modifier.weight(1f),
                    enabled = state.canOrder,
                    supportingText = "${state.currentUnitPrice * state.selectedQty} ₽",
                )
            } }
        }
    }
}

/** Карточка товара из подборки «С этим берут»: нажатие открывает товар, «+» кладёт его в корзину. */
@Composable
fun AdditionCard(product: FoodPublicProductDto, isStorefrontOpen: Boolean, onAdd: () -> Unit, onClick: () -> Unit) {
    // The tile has a fixed width of 140 dp, and tapping anywhere on it calls onClick. The image
    // URL is passed through NewsApi.resolveMediaUrl before loading.
    Surface(modifier = Modifier.width(140.dp).clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = FoodColors.cardElevatedBg) {
        Column(Modifier.padding(8.dp)) {
            AsyncImage(NewsApi.resolveMediaUrl(product.imageUrl), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(1.3f).background(FoodColors.fieldBg))
            Text(product.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The price takes the remaining width, which pushes the quick-add button to the
                // end of the row. That button appears only when the storefront is open, the
                // product is sellable and it is not advanced.
                Text("${product.displayPrice} ₽", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                // Товар с вариантами добавляется только из своей карточки.
                if (isStorefrontOpen && product.isSellable && !product.isAdvanced) IconButton(onClick = onAdd, content = com.selnenix.vl.food_customer.shared.addToCartIcon)
            }
        }
    }
}
