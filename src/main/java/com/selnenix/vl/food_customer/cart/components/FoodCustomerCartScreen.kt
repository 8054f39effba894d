/*
 * Renders the customer's food cart from the view model's UI state: a top bar, then a loading,
 * error or content body, and a dialog slot on top of both. FoodCustomerCartScreen collects the
 * state and keeps the one pending confirmation dialog in local state. It passes lambdas down to
 * CompactCartContent, where they turn a row's current quantity into a plus-one or minus-one
 * request or a removal. PromoCodeCard edits and applies a coupon through the view model.
 * CompactCartBottomBar shows the count and the total after the coupon, and gates checkout.
 * Removals and clearing go through a confirmation dialog before the view model is called.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.FoodBundleCartLine
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.cart.FoodCustomerCartUiState
import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel
import com.selnenix.vl.food_customer.shared.FoodBottomBar
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.FoodDivider
import com.selnenix.vl.food_customer.shared.FoodEmptyState
import com.selnenix.vl.food_customer.shared.FoodErrorState
import com.selnenix.vl.food_customer.shared.FoodLoadingBox
import com.selnenix.vl.food_customer.shared.FoodMessageDialog
import com.selnenix.vl.food_customer.shared.FoodMessageDialogState
import com.selnenix.vl.food_customer.shared.FoodPrimaryAction
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodTopBar

@Composable
fun FoodCustomerCartScreen(
    vm: FoodCustomerCartViewModel,
    onBack: () -> Unit,
    onCheckout: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state the view model emits, so every branch
    // below always reads the latest snapshot.
    val uiState by vm.uiState.collectAsState()
    // Only one dialog can be pending at a time; it is held here, not in the view model, so it does
    // not survive leaving the composition, and setting a new one replaces any earlier one.
    var dialog by remember { mutableStateOf<FoodMessageDialogState?>(null) }

    FoodCustomerTheme {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            FoodTopBar(
                title = stringResource(R.string.food_customer_cart_title),
                onBack = onBack,
                actions = {
                    val required = uiState as? FoodCustomerCartUiState.Content
                    if (required != null && (required.itemCount > 0 || required.comment.isNotBlank())) {
                        IconButton(
                            onClick = {
                                dialog = FoodMessageDialogState(
                                    "Очистить корзину?",
                                    "Все товары и комбо будут удалены.",
                                    "Очистить",
                                    "Отмена",
                                    onPositive = vm::clearCart,
                                )
                            },
                        ) {
                            Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
                        }
                    }
                },
            )
            // Binding the state to a local lets the smart cast to Error or Content hold inside
            // each branch, since the delegated uiState property cannot be smart-cast.
            when (val state = uiState) {
                FoodCustomerCartUiState.Loading -> FoodLoadingBox()
                is FoodCustomerCartUiState.Error -> FoodErrorState(state.message, vm::load)
                is FoodCustomerCartUiState.Content -> {
                    // The weight makes the list take only the height the bottom bar leaves, so the
                    // total and checkout button stay pinned under a long cart.
                    Box(Modifier.weight(1f)) {
                        CompactCartContent(
                            content = state,
                            onMinus = { id, qty -> vm.setQuantity(id, qty - 1) },
                            onPlus = { id, qty -> vm.setQuantity(id, qty + 1) },
                            onRemove = { id ->
                                dialog = removeDialog { vm.removeItem(id) }
                            },
                            onBundleMinus = { id, qty -> vm.setBundleQuantity(id, qty - 1) },
                            onBundlePlus = { id, qty -> vm.setBundleQuantity(id, qty + 1) },
                            onBundleRemove = { id ->
                                dialog = removeDialog { vm.setBundleQuantity(id, 0) }
                            },
                            onCouponInputChange = vm::setCouponInput,
                            onApplyCoupon = vm::applyCoupon,
                            onRemoveCoupon = vm::removeCoupon,
                            onGoShopping = onBack,
                        )
                    }
                    CompactCartBottomBar(state, onCheckout)
                }
            }
        }
        // The dialog is drawn after the Column inside the theme so it sits over the whole screen;
        // its dismiss callback clears the state, which removes it.
        dialog?.let { FoodMessageDialog(it) { dialog = null } }
    }
}

@Composable
fun CompactCartContent(
    content: FoodCustomerCartUiState.Content,
    onMinus: (String, Int) -> Unit,
    onPlus: (String, Int) -> Unit,
    onRemove: (String) -> Unit,
    onBundleMinus: (String, Int) -> Unit,
    onBundlePlus: (String, Int) -> Unit,
    onBundleRemove: (String) -> Unit,
    onCouponInputChange: (String) -> Unit,
    onApplyCoupon: () -> Unit,
    onRemoveCoupon: () -> Unit,
    onGoShopping: () -> Unit,
) {
    // An empty cart skips the list and returns early. It still shows any status message above the
    // empty-state panel, whose action reuses onGoShopping, which the screen wires to onBack.
    if (content.itemCount == 0) {
        Column(Modifier.fillMaxSize()) {
            content.statusMessage?.let {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ) {
                    Text(it, modifier = Modifier.padding(14.dp))
                }
            }
            FoodEmptyState(
                title = stringResource(R.string.food_customer_cart_empty),
                icon = Icons.Outlined.ShoppingCart,
                modifier = Modifier.fillMaxWidth(),
                text = "Добавьте блюда из меню ресторана — они появятся здесь.",
                actionText = "Перейти в меню",
                onAction = onGoShopping,
            )
        }
        return
    }

    // Status message, header, bundle rows, plain item rows and the promo card all share one
    // LazyColumn, so they scroll together.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 12.dp),
    ) {
        content.statusMessage?.let {
            item {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ) {
                    Text(it, modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp, bottom = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Заказ",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "${content.itemCount} ${itemsWord(content.itemCount)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Bundles and plain items form one visual list, so the count of both decides which row is
        // last and gets no divider.
        val totalRows = content.bundleLines.size + content.cartItems.size
        content.bundleLines.forEachIndexed { index, line ->
            item(key = "bundle-${line.identity}") {
                BundleCartLineRow(
                    line = line,
                    onMinus = { onBundleMinus(line.identity, line.quantity) },
                    onPlus = { onBundlePlus(line.identity, line.quantity) },
                    onRemove = { onBundleRemove(line.identity) },
                )
                // A divider follows every row except the final one overall. With 2 bundles and 3
                // items, totalRows is 5; bundle index 1 gives 2 < 5, so it gets a divider.
                if (index + 1 < totalRows) FoodDivider()
            }
        }
        // Each cart item destructures into the cart line and its product; both are passed to
        // CartLineRow.
        content.cartItems.forEachIndexed { index, (line, product) ->
            item(key = "line-${line.identity}") {
                CartLineRow(
                    line = line,
                    product = product,
                    onMinus = { onMinus(line.identity, line.quantity) },
                    onPlus = { onPlus(line.identity, line.quantity) },
                    onRemove = { onRemove(line.identity) },
                )
                // Item rows are offset by the number of bundles to get their overall position.
                // With 2 bundles and 3 items, item index 2 gives 2 + 2 + 1 = 5, which is not below
                // 5, so the last row has no divider.
                if (content.bundleLines.size + index + 1 < totalRows) FoodDivider()
            }
        }

        item {
            Spacer(Modifier.height(6.dp))
            PromoCodeCard(
                content = content,
                onInputChange = onCouponInputChange,
                onApply = onApplyCoupon,
                onRemove = onRemoveCoupon,
            )
        }
    }
}

@Composable
private fun BundleCartLineRow(
    line: FoodBundleCartLine,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null imageUrl becomes an empty string before URL resolution. The same food tile
        // drawable covers both loading and a failed load, so the slot is never blank.
        AsyncImage(
            model = NewsApi.resolveMediaUrl(line.imageUrl.orEmpty()),
            contentDescription = line.title,
            modifier = Modifier
                .size(52.dp)
                .clip(MaterialTheme.shapes.small),
            placeholder = painterResource(R.drawable.ic_tile_food),
            error = painterResource(R.drawable.ic_tile_food),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    Text(
                        line.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "Комбо · " + line.componentNames.joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.size(8.dp))
                Text(
                    "${line.unitPrice * line.quantity} ₽",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CompactQuantityStepper(line.quantity, onMinus, onPlus)
                Spacer(Modifier.weight(1f))
                // A clickable Box stands in for an IconButton, so the delete target stays at 32dp,
                // smaller than IconButton's default size.
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(MaterialTheme.shapes.small)
                        .clickable(onClick = onRemove),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.DeleteOutline,
                        contentDescription = "Удалить",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.outline,
                    )
                }
            }
        }
    }
}

@Composable
fun PromoCodeCard(
    content: FoodCustomerCartUiState.Content,
    onInputChange: (String) -> Unit,
    onApply: () -> Unit,
    onRemove: () -> Unit,
) {
    // The expanded flag is re-created whenever couponCode changes, so applying or removing a code
    // resets it. It starts open when there is typed input or an applied code, and closed
    // otherwise. Within one code, user toggles persist across recompositions.
    var expanded by remember(content.couponCode) {
        mutableStateOf(content.couponInput.isNotBlank() || content.couponCode != null)
    }
    Column(Modifier.fillMaxWidth()) {
        FoodDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Промокод",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                // The summary line shows the quoted code and its discount once a quote exists, and
                // a prompt otherwise. The colour switches on the same null check so text and tint
                // stay in step.
                val line = content.couponQuote?.let { "${it.code} · скидка ${it.discountAmount} ₽" }
                    ?: "Есть промокод?"
                Text(
                    line,
                    color = if (content.couponQuote != null) FoodColors.statusOpenText else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(
                imageVector = if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The field stays composed only while expanded; collapsing hides it without clearing
        // couponInput, which lives in the view model.
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.padding(bottom = 8.dp)) {
                OutlinedTextField(
                    value = content.couponInput,
                    onValueChange = onInputChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = MaterialTheme.shapes.small,
                    textStyle = MaterialTheme.typography.bodyMedium,
                    label = { Text("Промокод") },
                    supportingText = { content.couponError?.let { Text(it, color = MaterialTheme.colorScheme.error) } },
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Remove is offered only when a code is applied; a quote alone does not show
                    // it.
                    if (content.couponCode != null) {
                        TextButton(onClick = onRemove) {
                            Text("Удалить")
                        }
                    }
                    // Apply is disabled while a check is in flight and for blank input, which
                    // blocks repeated or empty requests. The label changes to show progress.
                    TextButton(
                        onClick = onApply,
                        enabled = !content.couponLoading && content.couponInput.isNotBlank(),
                    ) {
                        Text(if (content.couponLoading) "Проверяем…" else "Применить")
                    }
                }
            }
        }
    }
}

@Composable
fun CompactCartBottomBar(
    content: FoodCustomerCartUiState.Content,
    onCheckout: () -> Unit,
) {
    FoodBottomBar {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${content.itemCount} ${itemsWord(content.itemCount)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "${content.goodsAfterCouponAmount} ₽",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        FoodPrimaryAction(
            text = "Перейти к оформлению",
            onClick = onCheckout,
            enabled = content.itemCount > 0 && content.ordersEnabled,
        )
    }
}

/**
 * Builds the shared confirmation for single-row removal; onRemove runs only when the positive
 * button is chosen.
 */
private fun removeDialog(onRemove: () -> Unit): FoodMessageDialogState =
    FoodMessageDialogState(
        "Удалить позицию?",
        "Позиция будет удалена из корзины.",
        "Удалить",
        "Отмена",
        onPositive = onRemove,
    )

/**
 * Picks the Russian plural form of "товар" for a count, checking the last two digits first so that
 * 11–14 always take the genitive plural.
 */
private fun itemsWord(count: Int): String {
    val mod100 = count % 100
    val mod10 = count % 10
    return when {
        // The teens override the last digit. With 12, mod100 is 12, so the result is "товаров"
        // although mod10 is 2.
        mod100 in 11..14 -> "товаров"
        // A last digit of 1 outside the teens gives the singular. With 21, mod100 is 21 and mod10
        // is 1, so the result is "товар".
        mod10 == 1 -> "товар"
        // Last digits 2–4 outside the teens give "товара", as in 23. Zero, 5–9 and negative
        // counts, whose remainders are negative, fall through to "товаров".
        mod10 in 2..4 -> "товара"
        else -> "товаров"
    }
}
