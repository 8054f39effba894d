/*
 * Holds the editable component selections for one bundle and keeps a server price quote in step
 * with them. Each public edit rewrites the selections in the state flow and then calls requote.
 * requote first checks each group's selection count locally and only then asks FoodMobileApi for a
 * price on the IO dispatcher. A sequence counter drops answers that arrive after a newer requote.
 * addToCart turns the current state into a cart line whose identity is built from the sorted
 * selections.
 */
package com.selnenix.vl.food_customer.bundle_detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.selnenix.vl.FoodBundleCartLine
import com.selnenix.vl.FoodBundleSelectionDto
import com.selnenix.vl.FoodCartStore
import com.selnenix.vl.FoodMobileApi
import com.selnenix.vl.FoodPublicBundleDto
import com.selnenix.vl.FoodPublicBundleGroupDto
import com.selnenix.vl.FoodPublicBundleItemDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FoodCustomerBundleDetailViewModel(
    app: Application,
    private val userId: Int,
    private val storefrontId: Int,
    bundle: FoodPublicBundleDto
) : AndroidViewModel(app) {
    /**
     * Selections start from the bundle's defaults, and the price stays empty until the first
     * quote, which init requests.
     */
    private val _state = MutableStateFlow(BundleDetailState(bundle, bundle.defaultSelections))
    val state: StateFlow<BundleDetailState> = _state
    /**
     * Each requote increments this counter and its launched request keeps its own copy, so a
     * result is applied only if no later requote has started.
     */
    private var quoteSeq = 0
    init { requote() }

    fun toggleItem(group: FoodPublicBundleGroupDto, item: FoodPublicBundleItemDto) {
        val current = _state.value
        val existing = current.selections.firstOrNull { it.groupId == group.id && it.itemId == item.id }
        // Bundles of type "fixed" ignore taps, so their composition stays as delivered.
        if (current.bundle.bundleType == "fixed") return
        // Example: a group with maxSelected 2 holds A then B. Tapping C removes A, the first in
        // list order, and appends C. Tapping B again removes B.
        val next = when {
            existing != null -> current.selections - existing
            // Group is full: drop its oldest selection before adding the new one
            current.selections.filter { it.groupId == group.id }.size >= group.maxSelected ->
                current.selections - current.selections.filter { it.groupId == group.id }.first() +
                    defaultSelection(group, item)
            else -> current.selections + defaultSelection(group, item)
        }
        // The old error is cleared here, and requote may set a new one.
        _state.value = current.copy(selections = next, error = null)
        requote()
    }

    fun selectVariant(groupId: Int, itemId: Int, variantId: Int) {
        // If this item is not selected, change leaves the list as it is, but a quote is still
        // requested.
        change(groupId, itemId) { it.copy(variantId = variantId) }
        requote()
    }

    fun toggleModifier(groupId: Int, itemId: Int, optionId: Int, max: Int) {
        val group = _state.value.bundle.groups.firstOrNull { it.id == groupId }
        val product = group?.items?.firstOrNull { it.id == itemId }?.product
        val modifierGroup = product?.advancedConfiguration?.modifierGroups
            ?.firstOrNull { group -> group.options.any { it.id == optionId } }
        // Only options in the modifier group that contains optionId count against max. Example:
        // with max 1, ids [3,7], and 7 in the same group as 8, tapping 8 gives selected [7], drops
        // 7 and stores [3,8].
        val allowed = modifierGroup?.options?.map { it.id }?.toSet().orEmpty()
        change(groupId, itemId) { selection ->
            val ids = selection.modifierOptionIds.toMutableList()
            if (optionId in ids) {
                ids.remove(optionId)
            } else {
                val selected = ids.filter { it in allowed }.toMutableList()
                if (selected.size >= max) {
                    selected.firstOrNull()?.let(ids::remove)
                }
                ids.add(optionId)
            }
            // Sorting makes the ids independent of tap order, so the cart signature matches for
            // equal choices.
            selection.copy(modifierOptionIds = ids.sorted())
        }
        requote()
    }

    /**
     * Neither clears error nor requotes, so callers must call requote themselves.
     */
    private fun change(groupId: Int, itemId: Int, transform: (FoodBundleSelectionDto) -> FoodBundleSelectionDto) {
        val current = _state.value
        _state.value = current.copy(selections = current.selections.map {
            if (it.groupId == groupId && it.itemId == itemId) transform(it) else it
        })
    }

    private fun defaultSelection(group: FoodPublicBundleGroupDto, item: FoodPublicBundleItemDto): FoodBundleSelectionDto {
        val config = item.product.advancedConfiguration
        // A fixed variant mode uses fixedVariantId. Otherwise the default variant is used, then
        // the first variant, and then null.
        val variantId = if (item.variantMode == "fixed") item.fixedVariantId
        else config?.variants?.firstOrNull { it.isDefault }?.id ?: config?.variants?.firstOrNull()?.id
        // Default options are capped per modifier group at its maxSelected, or at 99 when that is
        // null.
        val modifiers = config?.modifierGroups.orEmpty().flatMap { modifierGroup ->
            modifierGroup.options.filter { it.isDefault }.take(modifierGroup.maxSelected ?: 99).map { it.id }
        }.sorted()
        return FoodBundleSelectionDto(group.id, item.id, variantId, modifiers)
    }

    private fun requote() {
        val current = _state.value
        val seq = ++quoteSeq
        // An out-of-range group count clears the price without a network call. The counter was
        // already bumped, so any request still in flight is discarded.
        for (group in current.bundle.groups) {
            val count = current.selections.count { it.groupId == group.id }
            if (count < group.minSelected || count > group.maxSelected) {
                _state.value = current.copy(price = null, loading = false, error = "Завершите выбор состава")
                return
            }
        }
        _state.value = current.copy(loading = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    FoodMobileApi.quoteBundle(storefrontId, current.bundle.id, current.selections)
                }
            }.onSuccess { quote ->
                if (seq != quoteSeq) return@onSuccess
                // The result is copied onto the latest state rather than onto the snapshot, which
                // keeps fields set since the request began.
                _state.value = _state.value.copy(
                    price = quote.finalAmount,
                    regularPrice = quote.regularAmount,
                    loading = false,
                    error = null
                )
            }.onFailure {
                if (seq != quoteSeq) return@onFailure
                _state.value = _state.value.copy(loading = false, error = it.message)
            }
        }
    }

    fun addToCart(): Boolean {
        val current = _state.value
        // An invalid state returns false and leaves the cart untouched.
        if (!current.valid) return false
        // Example: bundle 5 with (1,10,variant 3,[2,4]) and (2,20,no variant,[]) gives
        // "5:1-10-3-2.4|2-20-0-".
        val selections = current.selections.sortedWith(compareBy({ it.groupId }, { it.itemId }))
        val signature = buildString {
            append(current.bundle.id)
            append(":")
            append(selections.joinToString("|") { "${it.groupId}-${it.itemId}-${it.variantId ?: 0}-${it.modifierOptionIds.joinToString(".")}" })
        }
        // Selections whose group, item or product cannot be resolved add no name, so this list can
        // be shorter than selections.
        val names = selections.mapNotNull { selection ->
            current.bundle.groups.firstOrNull { it.id == selection.groupId }
                ?.items?.firstOrNull { it.id == selection.itemId }?.product?.name
        }
        // The unit price is the last applied quote, and each call adds quantity 1.
        FoodCartStore.addBundleLine(
            getApplication<Application>(), userId, storefrontId,
            FoodBundleCartLine(
                identity = signature,
                bundleId = current.bundle.id,
                title = current.bundle.title,
                imageUrl = current.bundle.imageUrl,
                unitPrice = current.price!!,
                quantity = 1,
                selections = selections,
                componentNames = names
            )
        )
        return true
    }

    /**
     * Passes the constructor arguments that the default ViewModel factory cannot supply.
     */
    class Factory(
        private val app: Application,
        private val userId: Int,
        private val storefrontId: Int,
        private val bundle: FoodPublicBundleDto
    ) : ViewModelProvider.Factory {
        /**
         * Builds this view model whatever class is requested, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoodCustomerBundleDetailViewModel(app, userId, storefrontId, bundle) as T
    }
}
