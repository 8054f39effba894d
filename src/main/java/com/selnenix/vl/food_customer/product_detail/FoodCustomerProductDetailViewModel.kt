/*
 * Holds the product detail screen's Compose-observable state and changes it only by replacing it
 * with modified copies. Creating the view model starts loading related "additions" on an IO
 * coroutine, and the result is published on the main dispatcher. Variant and option changes re-run
 * validation each time, so the stored errors always match the current selection. Adding to the
 * cart validates again and writes a line through FoodCartStore only when validation passes.
 */
package com.selnenix.vl.food_customer.product_detail

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodCartStore
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodProductConfigurator
import com.selnenix.vl.FoodProductSelection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FoodCustomerProductDetailViewModel(
    application: Application,
    initialState: FoodCustomerProductDetailUiState,
) : AndroidViewModel(application) {

    var uiState by mutableStateOf(initialState)
        private set

    init {
        loadAdditions()
    }

    fun increment() {
        // Keeps the quantity within 1..99 together with decrement; for example, 99 + 1 is clamped
        // back to 99.
        uiState = uiState.copy(selectedQty = (uiState.selectedQty + 1).coerceAtMost(99))
    }

    fun decrement() {
        uiState = uiState.copy(selectedQty = (uiState.selectedQty - 1).coerceAtLeast(1))
    }

    fun toggleIngredients() {
        uiState = uiState.copy(isIngredientsExpanded = !uiState.isIngredientsExpanded)
    }

    fun addToCart(): Boolean {
        if (!uiState.canOrder) return false
        val adv = uiState.product.advancedConfiguration
        val validation = FoodProductConfigurator.validate(adv, uiState.selection)
        // The validation result is stored before the check, so a rejected attempt still leaves its
        // errors in uiState for display.
        uiState = uiState.copy(selectionValidation = validation)
        if (!validation.isValid) return false
        FoodCartStore.addLine(
            getApplication(),
            uiState.userId,
            uiState.storefrontId,
            FoodProductConfigurator.toCartLine(uiState.product, uiState.selection, uiState.selectedQty),
        )
        return true
    }

    fun selectVariant(id: Int) {
        val sel = uiState.selection.copy(variantId = id)
        uiState = uiState.copy(
            selection = sel,
            selectionValidation = FoodProductConfigurator.validate(uiState.product.advancedConfiguration, sel),
        )
    }

    fun toggleOption(groupId: Int, optionId: Int) {
        // Products without an advanced configuration have no option groups, so toggling does
        // nothing.
        val adv = uiState.product.advancedConfiguration ?: return
        val sel = FoodProductConfigurator.toggleOption(adv, uiState.selection, groupId, optionId)
        uiState = uiState.copy(
            selection = sel,
            selectionValidation = FoodProductConfigurator.validate(adv, sel),
        )
    }

    fun addAdditionToCart(productId: Int) {
        if (!uiState.isStorefrontOpen || productId <= 0) return
        val add = uiState.additions.find { it.id == productId } ?: return
        // Advanced additions are never added here; only simple ones go in, with an empty
        // selection.
        if (add.isAdvanced) return
        FoodCartStore.addLine(
            getApplication(),
            uiState.userId,
            uiState.storefrontId,
            FoodProductConfigurator.toCartLine(add, FoodProductSelection()),
        )
    }

    private fun loadAdditions() {
        val sid = uiState.storefrontId
        val catId = uiState.productCategoryId
        // Non-positive ids skip the fetch entirely, and additionsLoading keeps its initial value.
        if (sid <= 0 || catId <= 0) return
        uiState = uiState.copy(additionsLoading = true)
        viewModelScope.launch(Dispatchers.IO) {
            val currentId = uiState.productId
            // A failed fetch becomes an empty list. The current product is removed, only products
            // from the same category are kept, and the list is capped at 8 entries.
            val list = runCatching { FoodMobileApi.fetchProducts(sid) }
                .getOrNull()
                .orEmpty()
                .filter { it.id != currentId && it.categoryId == catId }
                .take(8)
            withContext(Dispatchers.Main) {
                // The state is re-read on the main thread, so changes made by the user during the
                // fetch are kept and not overwritten.
                uiState = uiState.copy(additions = list, additionsLoading = false)
            }
        }
    }

    class Factory(
        private val application: Application,
        private val initialState: FoodCustomerProductDetailUiState,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds this view model with the captured initial
            // state.
            return FoodCustomerProductDetailViewModel(application, initialState) as T
        }
    }
}
