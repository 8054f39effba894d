/*
 * Drives a seller's catalogue screen of categories, products, bundles, storefront title and
 * finance rule. load fetches everything on an IO coroutine, then on the main thread stores it in
 * private fields and publishes one Content state. Every action changes those fields and calls
 * emit, which rebuilds the whole state from them using the query and the expanded set. Category
 * edits go through runSaving, which blocks overlapping saves and reloads on success. Product
 * toggles and reorders change local data first and send it afterwards, undoing or reloading on
 * failure, while error texts go out through events rather than the state.
 */
package com.selnenix.vl.food_seller.products

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodSellerApi
import com.selnenix.vl.FoodSellerBundleSummaryDto
import com.selnenix.vl.FoodSellerCategoryDto
import com.selnenix.vl.FoodSellerFinanceRuleDto
import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.json.JSONArray

class FoodSellerProductsViewModel(
    application: Application,
    private val userId: Int,
    private val organizationId: Int
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow<FoodSellerProductsUiState>(FoodSellerProductsUiState.Loading)
    internal val uiState: StateFlow<FoodSellerProductsUiState> = _uiState

    /**
     * A buffered channel lets trySend return at once from the main thread, and messages wait in
     * the buffer while nobody collects; receiveAsFlow hands each message to one collector only.
     */
    private val _events = Channel<String>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    private var categories: List<FoodSellerCategoryDto> = emptyList()
    private var products: List<FoodSellerProductDto> = emptyList()
    private var bundles: List<FoodSellerBundleSummaryDto> = emptyList()
    private var storefrontTitle: String = ""
    private var financeRule: FoodSellerFinanceRuleDto? = null
    /**
     * Ids of the categories shown expanded when no search is active; load drops ids that no longer
     * exist.
     */
    private val expandedIds = mutableSetOf<Int>()
    private var query: String = ""
    private var isSaving: Boolean = false
    private var sheet: CategorySheet? = null

    private fun str(@StringRes id: Int, vararg args: Any): String = getApplication<Application>().getString(id, *args)

    fun load() {
        // Non-positive ids turn the screen into an Error state and no request is made.
        if (userId <= 0 || organizationId <= 0) {
            _uiState.value = FoodSellerProductsUiState.Error(str(R.string.food_seller_bad_context))
            return
        }
        // An already shown Content is kept during a refresh, so reloads after saves do not flash a
        // spinner.
        if (_uiState.value !is FoodSellerProductsUiState.Content) {
            _uiState.value = FoodSellerProductsUiState.Loading
        }
        // The requests run one after another in one coroutine because the bundles request needs
        // the storefront id.
        viewModelScope.launch(Dispatchers.IO) {
            val categoriesResult = runCatching { FoodSellerApi.fetchCategories(organizationId, userId) }
            val productsResult = runCatching { FoodSellerApi.fetchProducts(organizationId, userId) }
            // Правило начисления; ошибка не блокирует экран.
            val ruleResult = runCatching { FoodSellerApi.fetchActiveFinanceRule(organizationId, userId) }
            // Название витрины; ошибка не критична.
            val storefrontResult = runCatching { FoodSellerApi.getStorefront(organizationId, userId) }
            // A failed or blank title leaves the previous storefrontTitle in place, as the check
            // on the main thread shows.
            val newStorefrontTitle = storefrontResult.getOrNull()?.title?.trim().orEmpty()
            // Бандлы витрины; ошибка не критична — просто пустой список.
            val bundlesResult = runCatching {
                storefrontResult.getOrNull()?.let { st ->
                    FoodSellerApi.fetchBundles(organizationId, st.id, userId)
                } ?: emptyList()
            }
            withContext(Dispatchers.Main) {
                if (newStorefrontTitle.isNotBlank()) storefrontTitle = newStorefrontTitle
                // Only categories or products failing counts as an error, with the categories
                // error taking precedence; on first load it becomes the Error screen, otherwise an
                // event while old data stays.
                val error = categoriesResult.exceptionOrNull() ?: productsResult.exceptionOrNull()
                if (error != null && _uiState.value !is FoodSellerProductsUiState.Content) {
                    _uiState.value = FoodSellerProductsUiState.Error(error.message ?: str(R.string.food_seller_network_error))
                } else if (error != null) {
                    _events.trySend(error.message ?: str(R.string.food_seller_network_error))
                } else {
                    // Ties in sortOrder fall back to id: sortOrder/id pairs 0/5, 0/2, 1/1 sort as
                    // ids 2, 5, 1.
                    categories = categoriesResult.getOrDefault(emptyList()).sortedWith(
                        compareBy<FoodSellerCategoryDto> { it.sortOrder }.thenBy { it.id }
                    )
                    products = productsResult.getOrDefault(emptyList()).sortedWith(
                        compareBy<FoodSellerProductDto> { it.sortOrder }.thenBy { it.id }
                    )
                    bundles = bundlesResult.getOrDefault(emptyList())
                    // A failed rule or bundles request replaces earlier values with null or an
                    // empty list.
                    financeRule = ruleResult.getOrNull()
                    expandedIds.retainAll(categories.map { it.id }.toSet())
                    // When no remembered category survives, for example on first load, the first
                    // sorted category is expanded.
                    if (expandedIds.isEmpty() && categories.isNotEmpty()) expandedIds.add(categories.first().id)
                    emit()
                }
            }
        }
    }

    fun setQuery(value: String) { query = value; emit() }

    fun toggleExpand(categoryId: Int) {
        // remove returns false when the id was absent, so one call flips the state either way.
        if (!expandedIds.remove(categoryId)) expandedIds.add(categoryId)
        emit()
    }

    fun openCreateSheet() { sheet = CategorySheet.Create; emit() }
    fun openRenameSheet(category: FoodSellerCategoryDto) { sheet = CategorySheet.Rename(category); emit() }
    fun closeSheet() { sheet = null; emit() }

    fun createCategory(name: String) {
        // sheet is cleared only after the API call returns, so a failed create leaves the sheet
        // open.
        runSaving {
            FoodSellerApi.createCategory(organizationId, userId, name)
            sheet = null
        }
    }

    fun renameCategory(category: FoodSellerCategoryDto, name: String) {
        runSaving {
            FoodSellerApi.updateCategory(category.id, organizationId, userId, name, category.isActive, category.sortOrder)
            sheet = null
        }
    }

    fun toggleCategory(category: FoodSellerCategoryDto) {
        runSaving {
            // Name and order are resent unchanged with isActive flipped; the new state appears
            // only through the reload.
            FoodSellerApi.updateCategory(category.id, organizationId, userId, category.name, !category.isActive, category.sortOrder)
        }
    }

    fun deleteCategory(category: FoodSellerCategoryDto) {
        runSaving { FoodSellerApi.deleteCategory(category.id, organizationId, userId) }
    }

    /** Оптимистично обновляем строку товара и шлём on/off. Откат при ошибке. */
    fun toggleProduct(product: FoodSellerProductDto, active: Boolean) {
        // Setting the current value again does nothing and sends nothing.
        if (product.isActive == active) return
        // оптимистично в локальном состоянии
        products = products.map { if (it.id == product.id) it.copy(isActive = active) else it }
        emit()
        viewModelScope.launch(Dispatchers.IO) {
            val res = runCatching { persistProduct(product.copy(isActive = active)) }
            withContext(Dispatchers.Main) {
                res.exceptionOrNull()?.let {
                    // откат
                    products = products.map { p -> if (p.id == product.id) p.copy(isActive = product.isActive) else p }
                    emit()
                    _events.trySend(it.message ?: str(R.string.food_seller_network_error))
                }
            }
        }
    }

    /** Оптимистично переставляет категории и шлёт sortOrder по изменившимся. */
    fun reorderCategories(orderedIds: List<Int>) {
        val byId = categories.associateBy { it.id }
        val reordered = orderedIds.mapNotNull { byId[it] }
        // orderedIds must name as many existing categories as there are; unknown ids are dropped
        // first, and a shortfall aborts without change.
        if (reordered.size != categories.size) return
        // Example: ids A, B, C with sortOrder 0, 1, 2 ordered as B, A, C yields B to 0 and A to 1,
        // and C is not sent.
        val changed = reordered.mapIndexedNotNull { i, c -> if (c.sortOrder != i) c to i else null }
        // оптимистично
        categories = reordered.mapIndexed { i, c -> c.copy(sortOrder = i) }
        emit()
        if (changed.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Updates go out one by one; the first failure skips the rest and load then fetches
            // the server's order.
            val res = runCatching {
                changed.forEach { (c, order) ->
                    FoodSellerApi.updateCategory(c.id, organizationId, userId, c.name, c.isActive, order)
                }
            }
            withContext(Dispatchers.Main) {
                res.exceptionOrNull()?.let {
                    _events.trySend(it.message ?: str(R.string.food_seller_network_error))
                    load() // подтянуть актуальный порядок с сервера
                }
            }
        }
    }

    /** Оптимистично переставляет товары внутри категории и шлёт sortOrder. */
    fun reorderProducts(categoryId: Int, orderedIds: List<Int>) {
        // Only products of categoryId take part, and orderedIds must cover all of them.
        val inCat = products.filter { it.categoryId == categoryId }
        val byId = inCat.associateBy { it.id }
        val reordered = orderedIds.mapNotNull { byId[it] }
        if (reordered.size != inCat.size) return
        val changed = reordered.mapIndexedNotNull { i, p -> if (p.sortOrder != i) p to i else null }
        val newById = reordered.mapIndexed { i, p -> p.copy(sortOrder = i) }.associateBy { it.id }
        // Renumbered copies replace matching entries in place; products of other categories are
        // untouched.
        products = products.map { newById[it.id] ?: it }
        emit()
        if (changed.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            val res = runCatching {
                changed.forEach { (p, order) ->
                    persistProduct(p.copy(sortOrder = order))
                }
            }
            withContext(Dispatchers.Main) {
                res.exceptionOrNull()?.let {
                    _events.trySend(it.message ?: str(R.string.food_seller_network_error))
                    load()
                }
            }
        }
    }

    /**
     * updateProduct takes every field, so the full record is resent with extraImages encoded as a
     * JSON array string, or null when the list is empty.
     */
    private fun persistProduct(p: FoodSellerProductDto) {
        FoodSellerApi.updateProduct(
            p.id,
            organizationId,
            userId,
            p.categoryId,
            p.name,
            p.description,
            p.imageUrl,
            p.price,
            p.oldPrice,
            p.sortOrder,
            p.isActive,
            p.ingredients,
            p.calories,
            p.proteins,
            p.fats,
            p.carbs,
            p.sellerPriceMode,
            p.sellerNetTargetAmount,
            if (p.extraImages.isEmpty()) null else JSONArray(p.extraImages).toString(),
        )
    }

    /**
     * A call made while a save is running is ignored; isSaving is published before the block runs
     * on IO.
     */
    private fun runSaving(block: () -> Unit) {
        if (isSaving) return
        isSaving = true
        emit()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { block() }
            withContext(Dispatchers.Main) {
                isSaving = false
                // On success the saving flag is cleared on screen at once, then load() refreshes.
                if (result.isSuccess) { emit(); load() }
                result.exceptionOrNull()?.let {
                    isSaving = false
                    emit()
                    _events.trySend(it.message ?: str(R.string.food_seller_network_error))
                }
            }
        }
    }

    /**
     * Rebuilds the state entirely from fields, so it must run on the main thread after each
     * change.
     */
    private fun emit() {
        // The query is trimmed and lowercased for substring matching: " Tea " becomes "tea" and
        // matches "Green Tea".
        val q = query.trim().lowercase()
        val productsByCategory = products.groupBy { it.categoryId }

        val cards = categories.mapNotNull { cat ->
            val inCat = productsByCategory[cat.id].orEmpty()
            val filtered = if (q.isBlank()) inCat else inCat.filter { it.name.lowercase().contains(q) }
            // During a search, categories without matching products are hidden; without one, empty
            // categories still show.
            if (q.isNotBlank() && filtered.isEmpty()) return@mapNotNull null
            // Без поиска раскрыты только выбранные категории; при поиске — все совпадающие.
            val expanded = q.isNotBlank() || expandedIds.contains(cat.id)
            CategoryUi(cat, filtered, expanded)
        }

        // Бандлы прячем при активном поиске, если название не совпадает с запросом.
        val visibleBundles = bundles.filter { b ->
            q.isBlank() || b.title.lowercase().contains(q)
        }

        _uiState.value = FoodSellerProductsUiState.Content(
            categories = cards,
            storefrontTitle = storefrontTitle,
            totalCategories = categories.size,
            totalProducts = products.size,
            bundles = visibleBundles,
            financeRule = financeRule,
            query = query,
            isSaving = isSaving,
            sheet = sheet,
        )
    }

    /**
     * Passes the screen's ids into the view model, which has no no-argument constructor.
     */
    class Factory(
        private val application: Application,
        private val userId: Int,
        private val organizationId: Int,
    ) : ViewModelProvider.Factory {
        /**
         * Any requested class receives this view model, so the unchecked cast holds only when it
         * is asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodSellerProductsViewModel(application, userId, organizationId) as T
    }
}
