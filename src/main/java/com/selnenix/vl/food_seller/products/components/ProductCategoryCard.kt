/*
 * Renders one product category as a card: a header with the category name, product count and
 * active state, an add-product button, an actions menu and a chevron, plus the category's product
 * list while it is expanded. ProductCategoryCard builds the header and hands the menu to
 * CategoryMenu and the list to ProductsReorderColumn. Expansion and data arrive through CategoryUi
 * and every user action leaves through a callback, so the card itself keeps no expansion state.
 * ProductsReorderColumn keeps its own id order while rows are dragged and reports the full order
 * only when a drag ends.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodSellerFinanceRuleDto
import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.products.CategoryUi
import com.selnenix.vl.food_seller.storefront.components.SectionCard
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors

/**
 * Stateless card for one CategoryUi: it reads expansion and products from category and reports
 * taps through the callbacks. isLocked disables the add button, the menu icon and the product
 * rows, but not expansion or the category drag handle, which the caller supplies ready-made as
 * categoryDragHandle. isReorderMode only decides whether product rows get a drag gesture.
 */
@Composable
internal fun ProductCategoryCard(
    category: CategoryUi,
    financeRule: FoodSellerFinanceRuleDto?,
    isLocked: Boolean,
    isReorderMode: Boolean,
    categoryDragHandle: Modifier,
    onToggleExpand: () -> Unit,
    onAddProduct: () -> Unit,
    onRename: () -> Unit,
    onToggleCategory: () -> Unit,
    onDelete: () -> Unit,
    onEditProduct: (FoodSellerProductDto) -> Unit,
    onToggleProduct: (FoodSellerProductDto, Boolean) -> Unit,
    onReorderProducts: (List<Int>) -> Unit,
    modifier: Modifier = Modifier
) {
    val categoryDto = category.dto
        // Inactive categories are drawn at 70% opacity, and because the alpha sits on the whole
        // card, the header and the expanded products are all dimmed together.
        SectionCard(
        modifier = modifier.alpha(if (categoryDto.isActive) 1f else 0.7f)
    ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DragHandleIcon(categoryDragHandle)
                Spacer(Modifier.size(6.dp))
                // weight(1f) gives the text column whatever width the button, menu and chevron
                // leave, so a long name wraps to two lines or ellipsizes instead of pushing them
                // off the row; tapping this text toggles expansion just like the chevron.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onToggleExpand),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = categoryDto.name,
                        color = StorefrontColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    val stateLabel = stringResource(
                        if (categoryDto.isActive) R.string.food_seller_state_active
                        else R.string.food_seller_state_inactive
                    )
                    // The count is the size of category.products as given, e.g. three products in
                    // an active category show "3", the count label, a middle dot and the active
                    // label.
                    Text(
                        text = "${category.products.size} ${stringResource(R.string.food_seller_category_products_count)} · $stateLabel",
                        color = StorefrontColors.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // clickable comes before padding in the chain, so the tappable area includes the
                // padding around the label; when isLocked it is disabled but still drawn.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .clickable(enabled = !isLocked, onClick = onAddProduct)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = "+ ${stringResource(R.string.food_seller_category_add_product_short)}",
                        color = StorefrontColors.info,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                CategoryMenu(
                    isEnabled = !isLocked,
                    isActive = categoryDto.isActive,
                    onRename = onRename,
                    onToggleCategory = onToggleCategory,
                    onDelete = onDelete
                )
                // The right-pointing chevron animates between 0 and 90 degrees, so it points down
                // while the category is expanded.
                val rotation by animateFloatAsState(
                    targetValue = if (category.expanded) 90f else 0f,
                    label = "chevron"
                )
                Icon(
                    painter = painterResource(R.drawable.ic_food_chevron_right),
                    contentDescription = null,
                    modifier = Modifier
                        .size(22.dp)
                        .rotate(rotation)
                        .clickable(onClick = onToggleExpand),
                    tint = StorefrontColors.textHint
                )
            }
            // The list is only composed while expanded, so collapsing removes
            // ProductsReorderColumn and discards its remembered order and drag state.
            if (category.expanded) {
                HorizontalDivider(
                    color = StorefrontColors.cardBorder,
                    modifier = Modifier.padding(top = 12.dp, bottom = 8.dp)
                )
                if (category.products.isEmpty()) {
                    Text(
                        text = stringResource(R.string.food_seller_category_products_empty_title),
                        color = StorefrontColors.textSecondary,
                        fontSize = 14.sp
                    )
                } else {
                    ProductsReorderColumn(
                        products = category.products,
                        financeRule = financeRule,
                        isLocked = isLocked,
                        isReorderMode = isReorderMode,
                        onEditProduct = onEditProduct,
                        onToggleProduct = onToggleProduct,
                        onReorderProducts = onReorderProducts
                    )
                }
            }
    }
}

/**
 * Actions menu for a category. The open flag lives here; isEnabled only stops the icon from
 * opening the menu. The second item reads hide or show depending on isActive, and every item
 * closes the menu before calling its callback.
 */
@Composable
private fun CategoryMenu(
    isEnabled: Boolean,
    isActive: Boolean,
    onRename: () -> Unit,
    onToggleCategory: () -> Unit,
    onDelete: () -> Unit
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The content description joins the three action labels, so screen readers announce the
        // available actions on an icon that has no visible text.
        Icon(
            painter = painterResource(R.drawable.ic_community_more_vertical),
            contentDescription = listOf(
                stringResource(R.string.food_seller_category_menu_rename),
                stringResource(
                    if (isActive) R.string.food_seller_category_menu_hide
                    else R.string.food_seller_category_menu_show
                ),
                stringResource(R.string.food_seller_category_menu_delete)
            ).joinToString(", "),
            tint = StorefrontColors.textSecondary,
            modifier = Modifier
                .size(40.dp)
                .padding(8.dp)
                .clickable(enabled = isEnabled) { open = true }
        )
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false }
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.food_seller_category_menu_rename)) },
                onClick = { open = false; onRename() }
            )
            DropdownMenuItem(
                text = {
                    Text(
                        stringResource(
                            if (isActive) R.string.food_seller_category_menu_hide
                            else R.string.food_seller_category_menu_show
                        )
                    )
                },
                onClick = { open = false; onToggleCategory() }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.food_seller_category_menu_delete)) },
                onClick = { open = false; onDelete() }
            )
        }
    }
}

/**
 * Product list that can be reordered by dragging. It shows products in the order of its local id
 * list, swaps a dragged row with its neighbour each time the drag covers one row height, and
 * passes the whole id list to onReorderProducts when the drag ends.
 */
@Composable
private fun ProductsReorderColumn(
    products: List<FoodSellerProductDto>,
    financeRule: FoodSellerFinanceRuleDto?,
    isLocked: Boolean,
    isReorderMode: Boolean,
    onEditProduct: (FoodSellerProductDto) -> Unit,
    onToggleProduct: (FoodSellerProductDto, Boolean) -> Unit,
    onReorderProducts: (List<Int>) -> Unit
) {
    // Keyed on the incoming id list, so this local order resets whenever the parent supplies
    // different ids or a different order, e.g. after it applies a reorder; between such changes it
    // survives recomposition.
    var mutable by remember(products.map { it.id }) { mutableStateOf(products.map { it.id }) }
    // Pixel distance dragged since the last swap, negative when moving up.
    var dragY by remember { mutableStateOf(0f) }
    var draggedId by remember { mutableStateOf<Int?>(null) }
    val density = LocalDensity.current
    // Fixed row pitch used as the swap threshold; at a density of 2.0 it is 152px.
    val rowHeightPx = with(density) { 76.dp.toPx() }
    val productsById = products.associateBy { it.id }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows follow the local order; an id with no matching product is skipped, since
        // return@forEach acts like continue here.
        mutable.forEach { id ->
            val product = productsById[id] ?: return@forEach
            // The dragged row is drawn at 70% opacity while draggedId matches it.
            ProductRow(
                product = product,
                rule = financeRule,
                disabled = isLocked,
                onTap = { onEditProduct(product) },
                onToggle = { checked -> onToggleProduct(product, checked) },
                dragHandleModifier = if (!isReorderMode) {
                    // Outside reorder mode the handle gets a plain Modifier, so no drag gesture is
                    // attached.
                    Modifier
                } else {
                    // onStart marks this row as dragged and clears the offset. onDelta looks the
                    // index up again on every delta because earlier swaps move the row. onEnd
                    // clears the mark and reports the full id order, even if nothing moved.
                    Modifier.reorderHandle(
                        onStart = {
                            draggedId = id
                            dragY = 0f
                        },
                        onDelta = { delta ->
                            dragY += delta
                            val index = mutable.indexOf(id)
                            // Swap with the neighbour once the drag passes one row height
                            if (dragY <= -rowHeightPx && index > 0) {
                                // Example: with order [5, 8, 9], dragging 9 up by 152px at index 2
                                // produces [5, 9, 8]; index > 0 keeps the top row from moving
                                // further up.
                                mutable = mutable.toMutableList().also {
                                    val item = it.removeAt(index)
                                    it.add(index - 1, item)
                                }
                                // The offset restarts at zero after a swap, so each further swap
                                // needs another full row height and any overshoot is dropped, e.g.
                                // an offset of -160px past a 152px threshold loses the extra 8px.
                                dragY = 0f
                            } else if (dragY >= rowHeightPx && index < mutable.lastIndex) {
                                // Mirror of the upward case: the row moves one place down, and
                                // lastIndex stops the bottom row from moving further down.
                                mutable = mutable.toMutableList().also {
                                    val item = it.removeAt(index)
                                    it.add(index + 1, item)
                                }
                                dragY = 0f
                            }
                        },
                        onEnd = {
                            draggedId = null
                            onReorderProducts(mutable)
                        }
                    )
                },
                modifier = if (draggedId == id) Modifier.alpha(0.7f) else Modifier
            )
        }
    }
}
