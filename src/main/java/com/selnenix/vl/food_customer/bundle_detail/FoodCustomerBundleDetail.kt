/*
 * Renders the customer screen for building a food bundle from the state flow of
 * FoodCustomerBundleDetailViewModel, which owns all selection logic; these composables only read
 * BundleDetailState and pass taps back to it. State flows down from the screen into a hero with
 * image, title and price, one card per bundle group and a bottom bar. Item toggles, variant picks
 * and modifier toggles go back up as view-model calls keyed by group, item and option ids.
 * Selections arrive as one flat list for the whole bundle, so each group card and item card finds
 * its own entries by matching groupId and itemId. Nothing here holds local state, so every change
 * is seen only through a new state emission.
 */
package com.selnenix.vl.food_customer.bundle_detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.FoodBundleSelectionDto
import com.selnenix.vl.FoodPublicBundleGroupDto
import com.selnenix.vl.FoodPublicBundleItemDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.shared.FoodBottomBar
import com.selnenix.vl.food_customer.shared.FoodCheckMark
import com.selnenix.vl.food_customer.shared.FoodChoiceChip
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodPriceText
import com.selnenix.vl.food_customer.shared.FoodPrimaryAction
import com.selnenix.vl.food_customer.shared.FoodStatusChip
import com.selnenix.vl.food_customer.shared.FoodStatusTone
import com.selnenix.vl.food_customer.shared.FoodTopBar

@Composable
fun FoodCustomerBundleDetailScreen(
    vm: FoodCustomerBundleDetailViewModel,
    onBack: () -> Unit,
    onAdded: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state, so selection changes, price updates
    // and errors all reach the UI through this one value.
    val state by vm.state.collectAsState()
    FoodCustomerTheme {
        Scaffold(
            topBar = { FoodTopBar(title = state.bundle.title, onBack = onBack) },
            bottomBar = { BundleBottomBar(state = state, onAddToCart = { if (vm.addToCart()) onAdded() }) },
            containerColor = MaterialTheme.colorScheme.background,
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { BundleHero(state = state) }
                // Keying by group id keeps each card's identity when the group list changes, and
                // group ids must be unique because LazyColumn throws on duplicate keys. The flat
                // selection list is narrowed to this group before it reaches the card.
                items(state.bundle.groups, key = { it.id }) { group ->
                    BundleGroupCard(
                        group = group,
                        selections = state.selections.filter { it.groupId == group.id },
                        isFixed = group.id in state.fixedGroupIds,
                        onToggleItem = vm::toggleItem,
                        onSelectVariant = vm::selectVariant,
                        onToggleModifier = { groupId, itemId, modifierId, maxSelected ->
                            vm.toggleModifier(groupId, itemId, modifierId, maxSelected)
                        },
                    )
                }
                // The error box is the last list item, so it sits below every group card and is
                // present only while state.error is non-null.
                state.error?.let { error ->
                    item {
                        Surface(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            color = MaterialTheme.colorScheme.errorContainer,
                            contentColor = MaterialTheme.colorScheme.onErrorContainer,
                            shape = MaterialTheme.shapes.medium,
                        ) {
                            Text(
                                text = error,
                                modifier = Modifier.padding(14.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads only bundle, price and regularPrice from the state and draws the image, title, optional
 * description and either the price row or a hint.
 */
@Composable
fun BundleHero(state: BundleDetailState) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth().height(168.dp),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            // A missing image URL is passed on as an empty string, and the food tile drawable
            // serves as both the loading placeholder and the failure image.
            AsyncImage(
                model = NewsApi.resolveMediaUrl(state.bundle.imageUrl.orEmpty()),
                contentDescription = state.bundle.title,
                modifier = Modifier.fillMaxSize(),
                placeholder = painterResource(R.drawable.ic_tile_food),
                error = painterResource(R.drawable.ic_tile_food),
                contentScale = ContentScale.Crop,
            )
        }

        Spacer(Modifier.height(10.dp))
        Text(
            text = state.bundle.title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Blank descriptions are dropped together with their spacer, so the title is not followed
        // by an empty gap.
        state.bundle.description?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(3.dp))
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }

        Spacer(Modifier.height(8.dp))
        // A null price means no total is known yet, and the hint text after the elvis operator
        // takes the place of the whole price row.
        state.price?.let { price ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // regularPrice is handed to FoodPriceText as the old price unchanged; only the
                // chip below checks that it exceeds the current price.
                FoodPriceText(
                    price = price,
                    oldPrice = state.regularPrice,
                    style = MaterialTheme.typography.titleLarge,
                )
                // The savings chip appears only when the regular price is strictly higher: 500
                // against 420 gives a chip showing 80 ₽, while equal prices show no chip.
                state.regularPrice?.takeIf { it > price }?.let { old ->
                    Spacer(Modifier.width(8.dp))
                    FoodStatusChip(
                        text = "Выгода ${old - price} ₽",
                        tone = FoodStatusTone.Positive,
                        emphasized = true,
                    )
                }
            }
        } ?: Text(
            text = "Цена появится после выбора состава",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Receives the selections already filtered to one group and renders its header, counter and items,
 * forwarding every tap through the three callbacks without handling it here.
 */
@Composable
fun BundleGroupCard(
    group: FoodPublicBundleGroupDto,
    selections: List<FoodBundleSelectionDto>,
    isFixed: Boolean,
    onToggleItem: (FoodPublicBundleGroupDto, FoodPublicBundleItemDto) -> Unit,
    onSelectVariant: (Int, Int, Int) -> Unit,
    onToggleModifier: (Int, Int, Int, Int) -> Unit,
) {
    val count = selections.count { it.groupId == group.id }
    // The check is an inclusive range: with minSelected 1 and maxSelected 2, a count of 0 or 3
    // turns the counter chip negative, while 1 or 2 keep it in the accent tone.
    val valid = count in group.minSelected..group.maxSelected

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = group.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = group.groupSelectionHint(isFixed),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Fixed groups get no counter because their items cannot be toggled; other groups
                // show the count against maxSelected, such as 1 of 2.
                if (!isFixed) {
                    Spacer(Modifier.width(8.dp))
                    FoodStatusChip(
                        text = "$count из ${group.maxSelected}",
                        tone = if (valid) FoodStatusTone.Accent else FoodStatusTone.Negative,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each item looks up its own selection by group and item id. No match means the
                // item is unselected, and if several entries match, only the first is used.
                group.items.forEach { item ->
                    val selection = selections.firstOrNull { it.groupId == group.id && it.itemId == item.id }
                    BundleItemCard(
                        group = group,
                        item = item,
                        selection = selection,
                        isFixed = isFixed,
                        onClick = { onToggleItem(group, item) },
                        onSelectVariant = onSelectVariant,
                        onToggleModifier = onToggleModifier,
                    )
                }
            }
        }
    }
}

/**
 * Renders one product row and, once it is selected, its variant and modifier chip rows, passing
 * group and item ids so the callbacks can address the right selection.
 */
@Composable
private fun BundleItemCard(
    group: FoodPublicBundleGroupDto,
    item: FoodPublicBundleItemDto,
    selection: FoodBundleSelectionDto?,
    isFixed: Boolean,
    onClick: () -> Unit,
    onSelectVariant: (Int, Int, Int) -> Unit,
    onToggleModifier: (Int, Int, Int, Int) -> Unit,
) {
    // Selection is inferred from whether a matching entry exists, not from any flag on the item
    // itself.
    val selected = selection != null
    val shape = MaterialTheme.shapes.small
    // Disabling the click for fixed items keeps them drawn while leaving their membership out of
    // the user's control.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !isFixed, onClick = onClick),
        shape = shape,
        color = if (selected) {
            MaterialTheme.colorScheme.surfaceContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainerLow
        },
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(44.dp),
                    shape = shape,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                ) {
                    AsyncImage(
                        model = NewsApi.resolveMediaUrl(item.product.imageUrl.orEmpty()),
                        contentDescription = item.product.name,
                        modifier = Modifier.fillMaxSize(),
                        placeholder = painterResource(R.drawable.ic_tile_food),
                        error = painterResource(R.drawable.ic_tile_food),
                        contentScale = ContentScale.Crop,
                    )
                }

                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.product.name,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    // Builds the detail line from up to two parts: a quantity above 1 and a
                    // non-zero price delta. Quantity 2 with delta 50 gives ×2 · Доплата +50 ₽.
                    // Quantity 1 with delta 0 gives an empty string, and the text below is
                    // skipped.
                    val details = listOfNotNull(
                        item.quantity.takeIf { it > 1 }?.let { "×$it" },
                        item.priceDelta.takeIf { it != 0 }?.let { delta -> priceDeltaLabel(delta) },
                    ).joinToString(" · ")
                    if (details.isNotBlank()) {
                        Text(
                            text = details,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                Spacer(Modifier.width(8.dp))
                FoodCheckMark(selected = selected, size = 20.dp)
            }

            // Variant and modifier chips are drawn only for selected items, so these callbacks are
            // only ever triggered for items that already have a selection entry.
            if (selection != null) {
                val variants = item.product.advancedConfiguration?.variants.orEmpty().filter { it.isActive }
                // Both conditions are needed: the buyer_choice mode and at least one active
                // variant. Inactive variants are filtered out before the check, so a product whose
                // variants are all inactive shows no variant section.
                if (item.variantMode == "buyer_choice" && variants.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Вариант",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        variants.forEach { variant ->
                            FoodChoiceChip(
                                text = variant.name + variant.priceDelta.priceDeltaSuffix(),
                                selected = selection.variantId == variant.id,
                                onClick = { onSelectVariant(group.id, item.id, variant.id) },
                            )
                        }
                    }
                }

                // A modifier group is listed only when it is active and has at least one active
                // option, so no heading appears above an empty chip row.
                item.product.advancedConfiguration
                    ?.modifierGroups
                    .orEmpty()
                    .filter { it.isActive && it.options.any { option -> option.isActive } }
                    .forEach { modifierGroup ->
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = modifierGroup.name,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(6.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chip selection is read from selection.modifierOptionIds. A null
                            // maxSelected on the modifier group is sent as 99, which becomes the
                            // cap the view model receives for that toggle.
                            modifierGroup.options.filter { it.isActive }.forEach { option ->
                                FoodChoiceChip(
                                    text = option.name + option.priceDelta.priceDeltaSuffix(),
                                    selected = option.id in selection.modifierOptionIds,
                                    onClick = {
                                        onToggleModifier(group.id, item.id, option.id, modifierGroup.maxSelected ?: 99)
                                    },
                                )
                            }
                        }
                    }
            }
        }
    }
}

/**
 * The button's enabled flag comes only from state.valid, independent of price, while its label
 * switches on whether a price is known.
 */
@Composable
fun BundleBottomBar(
    state: BundleDetailState,
    onAddToCart: () -> Unit,
) {
    FoodBottomBar {
        FoodPrimaryAction(
            text = if (state.price != null) "Добавить в корзину" else "Завершите выбор",
            onClick = onAddToCart,
            enabled = state.valid,
            loading = state.loading,
            // The price is hidden while the request is in progress.
            supportingText = state.price?.takeUnless { state.loading }?.let { price -> "$price ₽" },
        )
    }
}

/**
 * Branch order matters: the fixed flag wins over any counts, and the exact-one case must come
 * before the general equal case. For example, min 2 max 2 gives the prompt to pick 2 items, min 0
 * max 3 the up-to-3 hint, and min 1 max 3 the range hint.
 */
private fun FoodPublicBundleGroupDto.groupSelectionHint(isFixed: Boolean): String =
    when {
        isFixed -> "Входит в состав"
        minSelected == maxSelected && maxSelected == 1 -> "Выберите одну позицию"
        minSelected == maxSelected -> "Выберите $maxSelected позиции"
        minSelected == 0 -> "Можно выбрать до $maxSelected"
        else -> "Выберите от $minSelected до $maxSelected"
    }

/**
 * Only reached for non-zero deltas. Negative values are negated for display, so -30 reads as a
 * price lower by 30 ₽.
 */
private fun priceDeltaLabel(delta: Int): String =
    if (delta > 0) "Доплата +${delta} ₽" else "Цена ниже на ${-delta} ₽"

/**
 * Appended directly to chip names, hence the two leading spaces. Negatives use the Unicode minus
 * sign and zero adds nothing, so 40 yields "  +40 ₽" and -15 yields "  −15 ₽".
 */
private fun Int.priceDeltaSuffix(): String =
    when {
        this > 0 -> "  +$this ₽"
        this < 0 -> "  −${-this} ₽"
        else -> ""
    }
