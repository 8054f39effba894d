/*
 * Renders one row of a lazy category list as a ProductCategoryCard. It looks the category up by
 * the id at the row index, attaches a long-press drag handle when reordering is allowed, and wires
 * each card action to the view model or the form callback. The holders draggingCat, acc and order
 * are shared MutableState passed in from outside, so dragStart, dragDelta and dragEnd on every row
 * read and write the same state. Each callback is remembered against the values it captures.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.selnenix.vl.FoodSellerFinanceRuleDto
import com.selnenix.vl.food_seller.products.CategoryUi
import com.selnenix.vl.food_seller.products.FoodSellerProductsUiState
import com.selnenix.vl.food_seller.products.FoodSellerProductsViewModel
import com.selnenix.vl.food_seller.products.ProductUi

/** Карточка категории с перетаскиванием и анимацией перестановки; категория берётся по id из текущего порядка. */
private class CategoryListItem(
    private val items: List<Int>,
    private val byId: Map<Int, CategoryUi>,
    private val allowDrag: Boolean,
    private val order: MutableState<List<Int>?>,
    private val threshold: Float,
    private val vm: FoodSellerProductsViewModel,
    private val content: FoodSellerProductsUiState.Content,
    private val onOpenProductForm: (CategoryUi, ProductUi?, FoodSellerFinanceRuleDto) -> Unit,
    private val draggingCat: MutableState<Int?>,
    private val acc: MutableState<Float>,
) {
    /**
     * The LazyItemScope parameter is needed only to reach animateItemPlacement, which makes the
     * card animate to its new slot when the order changes.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // i must be a valid index into items, or List.get throws.
        val id = items[i]
        // If the id has no entry in byId, for example after the category is removed while its id
        // is still in the order, the row renders nothing.
        val category = byId[id] ?: return

        val dragModifier =
            if (allowDrag) {
                // Remembered so the same handler instances survive recomposition until a key
                // changes.
                val onDragStart = remember(id) { dragStart(id, draggingCat, acc) }
                val onDragDelta = remember(order, id, threshold) { dragDelta(id, threshold, acc, order) }
                val onDragEnd = remember(vm, order) { dragEnd(vm, draggingCat, order) }
                Modifier.reorderHandle(onDragStart, onDragDelta, onDragEnd)
            } else {
                // Without drag, the handle gets a plain Modifier and no gesture detector.
                Modifier
            }

        val rule = content.financeRule
        ProductCategoryCard(
            category = category,
            rule = rule,
            isSaving = content.isSaving,
            allowDrag = allowDrag,
            dragHandleModifier = dragModifier,
            onOpenCategory = remember(vm, id) { openCategory(vm, id) },
            onOpenProductForm = remember(onOpenProductForm, category) { openProductForm(onOpenProductForm, category) },
            onToggleCategoryStatus = remember(vm, category) { toggleCategoryVisibility(vm, category) },
            onDeleteCategory = remember(vm, category) { deleteCategory(vm, category) },
            onMoveCategory = remember(vm, category) { moveCategory(vm, category) },
            onOpenProductEdit = remember(onOpenProductForm, category) { editProductForm(onOpenProductForm, category) },
            onQueryChange = remember(vm) { renameCategory(vm) },
            onProductsChange = remember(vm, category) { changeCategory(vm, category) },
            modifier = with(scope) { Modifier.animateItemPlacement() },
        )
    }
}
