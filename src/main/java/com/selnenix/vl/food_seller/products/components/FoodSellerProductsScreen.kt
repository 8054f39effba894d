/*
 * Shows a food seller's product categories as a Compose screen driven by
 * FoodSellerProductsViewModel. The screen collects the view model's UI state and shows a spinner,
 * an error message or the category list, and it turns view model events into snackbars. Search
 * edits, category create, rename and delete, product toggles and reorders all go back to the view
 * model as calls, and the screen then redraws from the new state it emits. Category drag
 * reordering works on a local id order and sends that order to the view model only when a drag
 * ends; it is turned off while the search query is non-blank.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.products.FoodSellerProductsUiState
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar

/**
 * Entry composable for the screen; onOpenProductForm gets a category id, the category name as the
 * initial query, and the product to edit, or null to create one.
 */
@Composable
fun FoodSellerProductsScreen(
    vm: FoodSellerProductsViewModel,
    orgName: String,
    onBack: () -> Unit,
    onOpenProductForm: (categoryId: Int?, initialQuery: String, product: FoodSellerProductDto?) -> Unit,
) {
    val uiState by vm.uiState.collectAsState()
    // Content is null for the Loading and Error states, so the FAB, saving bar, subtitle and
    // category sheet appear only when content has loaded.
    val content = uiState as? FoodSellerProductsUiState.Content
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on Unit, so one collector runs for the life of the composition; showSnackbar suspends
    // until the snackbar is dismissed, so events queue and show one at a time.
    LaunchedEffect(Unit) { vm.events.collect { snackbarHostState.showSnackbar(it) } }

    StorefrontTheme {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            floatingActionButton = {
                if (content != null) {
                    // Opens the create-category sheet through the view model; the sheet itself is
                    // drawn by CategorySheetHost below.
                    ExtendedFloatingActionButton(
                        text = { Text("Категория") },
                        icon = { Icon(Icons.Default.Add, contentDescription = null) },
                        onClick = { vm.openCreateSheet() },
                        modifier = Modifier.navigationBarsPadding(),
                        containerColor = StorefrontColors.info,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            },
            containerColor = StorefrontColors.screenBackground,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // A blank storefront title is turned into null, so no empty subtitle line is
                // shown.
                KupolTopBar(
                    title = stringResource(R.string.food_seller_products_title),
                    subtitle = content?.storefrontTitle?.takeIf { it.isNotBlank() },
                    onBack = onBack,
                )
                // The field is drawn in every state; outside Content it shows an empty query, and
                // edits still reach vm.setQuery.
                ProductsSearchField(
                    query = content?.query ?: "",
                    onQueryChange = vm::setQuery,
                )
                // Shown above the list while a save is running, alongside isLocked on each card.
                if (content != null && content.isSaving) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = StorefrontColors.info,
                    )
                }
                // Matches on uiState rather than content so the Error branch can smart-cast and
                // read its message.
                when (val current = uiState) {
                    is FoodSellerProductsUiState.Loading -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(color = StorefrontColors.info)
                        }
                    }
                    is FoodSellerProductsUiState.Error -> {
                        Box(
                            modifier = Modifier.fillMaxSize().padding(32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                current.message,
                                color = StorefrontColors.textSecondary,
                                fontSize = 15.sp,
                            )
                        }
                    }
                    is FoodSellerProductsUiState.Content -> {
                        CategoriesList(current, vm, onOpenProductForm)
                    }
                }
            }
        }
    }

    // The sheet host gets the current sheet state, the saving flag and the create, rename and
    // close callbacks from the view model.
    if (content != null) {
        CategorySheetHost(
            content.sheet,
            content.isSaving,
            vm::createCategory,
            vm::renameCategory,
            vm::closeSheet,
        )
    }
}

/**
 * Shows the empty state or a lazy list of bundle summaries and category cards, with drag handles
 * that reorder categories locally.
 */
@Composable
private fun CategoriesList(
    content: FoodSellerProductsUiState.Content,
    model: FoodSellerProductsViewModel,
    onOpenProductForm: (categoryId: Int?, initialQuery: String, product: FoodSellerProductDto?) -> Unit,
) {
    // Empty only when there are no categories and no bundles; the title says there are no
    // categories when the query is blank, and no matching products when a search is active.
    if (content.categories.isEmpty() && content.bundles.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = stringResource(
                        if (content.query.isBlank()) R.string.food_seller_categories_empty
                        else R.string.food_seller_category_products_empty_title
                    ),
                    color = StorefrontColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.food_seller_categories_empty_hint),
                    color = StorefrontColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    } else {
        // While searching, cards get no drag handle and isReorderMode is false, so a filtered list
        // cannot be reordered.
        val isSearch = content.query.isNotBlank()
        val categoryIds = content.categories.map { it.dto.id }
        // Local display order, reset whenever the id list from the view model changes by value;
        // during a drag only this copy changes.
        var listIds by remember(categoryIds) { mutableStateOf(categoryIds) }
        // Pixels the dragged card is shifted from its current slot; applied only to the card whose
        // id is in draggingKey.
        var dragOffset by remember { mutableStateOf(0f) }
        var draggingKey by remember { mutableStateOf<Int?>(null) }
        val density = LocalDensity.current
        // Fixed 96 dp used as the row step for swap decisions, whatever the real card height is.
        val itemHeightPx = with(density) { 96.dp.toPx() }
        // Ids in listIds with no entry here render nothing, because of the null-safe let below.
        val byId = content.categories.associateBy { it.dto.id }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (content.bundles.isNotEmpty()) {
                // A string key keeps this item apart from the Int category-id keys.
                item(key = "bundle-summary") {
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = StorefrontColors.cardBackground,
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text("Наборы / Комбо", fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            content.bundles.forEach { bundle ->
                                Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(bundle.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                        Text(
                                            if (bundle.isActive) "Активно" else "Черновик",
                                            color = if (bundle.isActive) StorefrontColors.info else StorefrontColors.textSecondary,
                                        )
                                    }
                                    // Each group is split into its name and items, giving text
                                    // like "name: a, b · other: c".
                                    Text(
                                        bundle.groups.joinToString(" · ") { (name, items) ->
                                            name + ": " + items.joinToString()
                                        },
                                        color = StorefrontColors.textSecondary,
                                        fontSize = 13.sp,
                                    )
                                    // Only the type "fixed" is labelled as a fixed set; any other
                                    // value is shown as buyer's choice.
                                    Text(
                                        if (bundle.bundleType == "fixed") "Фиксированный состав" else "Выбор покупателя",
                                        color = StorefrontColors.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Keyed by category id, so cards keep their identity and state as they change
            // position.
            items(items = listIds, key = { it }) { categoryId ->
                byId[categoryId]?.let { category ->
                    ProductCategoryCard(
                        category = category,
                        financeRule = content.financeRule,
                        isLocked = content.isSaving,
                        isReorderMode = !isSearch,
                        modifier = Modifier.graphicsLayer { translationY = dragOffset.takeIf { draggingKey == categoryId } ?: 0f },
                        categoryDragHandle = if (isSearch) Modifier else Modifier.reorderHandle(onStart = {
                            draggingKey = categoryId
                            dragOffset = 0f
                        },
                        onEnd = {
                            model.reorderCategories(listIds)
                            draggingKey = null
                            dragOffset = 0f
                        },
                        onDelta = { delta ->
                            dragOffset += delta
                            val cur = listIds.indexOf(categoryId)
                            val half = itemHeightPx / 2
                            // Swap with the neighbour once the drag passes half an item height
                            when {
                                // Example: at density 2 the step is 192 px and half is 96; an
                                // offset of 110 moves the card down one slot and leaves 110 − 192
                                // = −82, so the card stays under the finger. The last card cannot
                                // move further down.
                                dragOffset > half && cur < listIds.size - 1 -> {
                                    listIds = listIds.toMutableList().apply { add(cur + 1, removeAt(cur)) }
                                    dragOffset -= itemHeightPx
                                }
                                // Mirror case: an offset below −96 moves the card up one slot and
                                // adds 192, and the first card cannot move further up.
                                dragOffset < -half && cur > 0 -> {
                                    listIds = listIds.toMutableList().apply { add(cur - 1, removeAt(cur)) }
                                    dragOffset += itemHeightPx
                                }
                            }
                        }),
                        onToggleExpand = { model.toggleExpand(categoryId) },
                        onRename = { model.openRenameSheet(category.dto) },
                        onToggleCategory = { model.toggleCategory(category.dto) },
                        onDelete = { model.deleteCategory(category.dto) },
                        onAddProduct = { onOpenProductForm(categoryId, category.dto.name, null) },
                        onEditProduct = { onOpenProductForm(categoryId, category.dto.name, it) },
                        onToggleProduct = model::toggleProduct,
                        onReorderProducts = { model.reorderProducts(categoryId, it) },
                    )
                }
            }
        }
    }
}

/**
 * A stateless field: the shown text is only what the caller passes in, and each keystroke goes to
 * onQueryChange.
 */
@Composable
private fun ProductsSearchField(query: String, onQueryChange: (String) -> Unit) {
    // Card background in both focus states; only the border colour shows focus.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = StorefrontColors.cardBackground,
        unfocusedContainerColor = StorefrontColors.cardBackground,
        focusedBorderColor = StorefrontColors.info,
        unfocusedBorderColor = StorefrontColors.cardBorder,
    )
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 4.dp),
        placeholder = { Text("Поиск") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = colors,
    )
}
