/*
 * Lays out the product form from the view model's state and sends every edit straight to a view
 * model method. The screen keeps only two flags of its own: whether the discard dialog and the
 * delete dialog are open. Photo picking and camera capture are left to the caller's callbacks. The
 * system back and the top bar arrow both go through attemptBack, which chooses between leaving at
 * once and asking first. Saving, deleting and the price preview belong to the view model; the
 * screen only reflects isSaving, the error flags and the status text in the state.
 */
package com.selnenix.vl.food_seller.products.form

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.NewsApi
import com.selnenix.vl.food_seller.storefront.components.SectionCard
import com.selnenix.vl.food_seller.storefront.components.SectionLabel
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar

/**
 * Product create/edit form: photos, name and description, price (client price or the amount the
 * seller wants to get), nutrition, visibility; save and, when editing, delete. Back with unsaved
 * changes asks before leaving.
 */
@Composable
fun FoodSellerProductFormScreen(
    viewModel: FoodSellerProductFormViewModel,
    onBack: () -> Unit,
    onPickMainFromGallery: () -> Unit,
    onCaptureMainFromCamera: () -> Unit,
    onPickExtraFromGallery: () -> Unit,
) {
    // This is read once per composition, and the back lambdas below capture it, so attemptBack
    // sees the state of the latest composition.
    val state = viewModel.state
    // Plain remember, so an open dialog is not restored if the activity is recreated.
    val showDiscardDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // This and the top bar's onBack call the same function, so both exits share the
    // unsaved-changes check.
    BackHandler { attemptBack(state, viewModel, onBack, showDiscardDialog) }
    StorefrontTheme {
        Column(Modifier.fillMaxSize()) {
            KupolTopBar(
                title = if (state.isEditing) "Редактирование товара" else "Новый товар",
                subtitle = state.categoryName.takeIf { it.isNotBlank() },
                onBack = { attemptBack(state, viewModel, onBack, showDiscardDialog) },
            )
            // A null uploadProgress hides the bar. Otherwise the value is a fraction from 0 to 1
            // for the determinate indicator.
            state.uploadProgress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SectionCard {
                    SectionLabel("Фото")
                    // A newly picked uri wins over the stored image, and the stored url is
                    // resolved through NewsApi before loading. Whether the image appears is still
                    // decided by hasMainPhoto.
                    val mainModel: Any? = state.mainUri ?: state.existingImageUrl?.let(NewsApi::resolveMediaUrl)
                    if (state.hasMainPhoto) {
                        AsyncImage(model = mainModel, contentDescription = null, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onPickMainFromGallery, enabled = !state.isSaving) { Text("Галерея") }
                        OutlinedButton(onClick = onCaptureMainFromCamera, enabled = !state.isSaving) { Text("Камера") }
                        if (state.hasMainPhoto) TextButton(onClick = viewModel::removeMainImage) { Text("Убрать") }
                    }
                    // Extras are named only by position ("Доп. фото 1", "2", ...). Removal passes
                    // the index, so removing one renumbers the ones after it.
                    state.extras.forEachIndexed { index, extra ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Доп. фото ${index + 1}", Modifier.weight(1f), color = StorefrontColors.textSecondary)
                            TextButton(onClick = { viewModel.removeExtra(index) }) { Text("Убрать") }
                        }
                    }
                    // The state's canAddExtra decides whether another extra may be added; when it
                    // is false, the button is gone rather than disabled.
                    if (state.canAddExtra) TextButton(onClick = onPickExtraFromGallery, enabled = !state.isSaving) { Text("+ Доп. фото") }
                }
                SectionCard {
                    FormField("Название", state.name, viewModel::onName, isError = state.nameError)
                    FormField("Описание", state.description, viewModel::onDescription, singleLine = false)
                }
                SectionCard {
                    SectionLabel("Цена")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chips send the mode keys "client_price" and "seller_net_target".
                        // Selection is read back from isSellerNetTargetMode, so the chips show
                        // what the view model accepted.
                        FilterChip(
                            selected = !state.isSellerNetTargetMode,
                            onClick = { viewModel.onSellerPriceMode("client_price") },
                            label = { Text("Цена для клиента") },
                        )
                        FilterChip(
                            selected = state.isSellerNetTargetMode,
                            onClick = { viewModel.onSellerPriceMode("seller_net_target") },
                            label = { Text("Хочу получить") },
                        )
                    }
                    // Only one price input is shown: the amount to receive in net-target mode,
                    // otherwise the client price. Both share priceError.
                    if (state.isSellerNetTargetMode) {
                        FormField("Сумма к получению, ₽", state.sellerNetTarget, viewModel::onSellerNetTarget, isError = state.priceError, number = true)
                    } else {
                        FormField("Цена, ₽", state.price, viewModel::onPrice, isError = state.priceError, number = true)
                    }
                    // The old price is always editable. discountPercent comes ready from the
                    // state; for example, 20 shows "Скидка 20%".
                    FormField("Старая цена, ₽", state.oldPrice, viewModel::onOldPrice, isError = state.oldPriceInvalid, number = true)
                    state.discountPercent?.let { Text("Скидка $it%", color = StorefrontColors.info) }
                    when {
                        // Loading is checked first, so "Считаем…" replaces an older preview or
                        // error during a recalculation. When none of the three is set, no line is
                        // shown.
                        state.isFinancePreviewLoading -> Text("Считаем…", color = StorefrontColors.textSecondary, fontSize = 13.sp)
                        // Every amount in this line is printed as the preview holds it; nothing is
                        // computed here.
                        state.financePreview != null -> state.financePreview.let {
                            Text(
                                "Клиент платит ${it.clientPrice} ₽ · комиссия ${it.commissionAmount} ₽ · эквайринг ${it.acquiringAmount} ₽ · вы получите ${it.sellerPayoutAmount} ₽",
                                color = StorefrontColors.textSecondary,
                                fontSize = 13.sp,
                            )
                        }
                        state.financePreviewError != null -> Text(state.financePreviewError, color = StorefrontColors.error, fontSize = 13.sp)
                    }
                    // This shows only for products with variants or add-ons, contrasting the base
                    // price with the price displayed in the storefront.
                    state.advanced?.takeIf { it.isAdvanced }?.let {
                        Text("Варианты и добавки: базовая цена ${it.basePrice} ₽, в витрине ${it.displayPrice} ₽", fontSize = 13.sp)
                    }
                    state.advancedError?.let { Text(it, color = StorefrontColors.error, fontSize = 13.sp) }
                }
                SectionCard {
                    SectionLabel("Состав и КБЖУ")
                    FormField("Состав", state.ingredients, viewModel::onIngredients, singleLine = false)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // weight(1f) replaces FormField's default fillMaxWidth, so the two fields
                        // split the row equally.
                        FormField("Ккал", state.calories, viewModel::onCalories, Modifier.weight(1f), number = true)
                        FormField("Белки", state.proteins, viewModel::onProteins, Modifier.weight(1f), number = true)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FormField("Жиры", state.fats, viewModel::onFats, Modifier.weight(1f), number = true)
                        FormField("Углеводы", state.carbs, viewModel::onCarbs, Modifier.weight(1f), number = true)
                    }
                }
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Показывать в витрине", Modifier.weight(1f))
                        // Toggling changes only the form state; nothing is sent until save is
                        // pressed.
                        Switch(checked = state.isActive, onCheckedChange = viewModel::onActive)
                    }
                }
                // The same status line serves both results, turning red only when statusIsError is
                // set.
                state.status?.let { Text(it, color = if (state.statusIsError) StorefrontColors.error else StorefrontColors.textSecondary) }
                // Disabled while isSaving, so repeated taps do not start parallel saves.
                Button(onClick = viewModel::save, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) {
                    Text(if (state.isEditing) "Сохранить изменения" else "Создать товар")
                }
                if (state.isEditing) {
                    // Delete is offered only when editing, and it opens a confirmation dialog
                    // instead of deleting directly.
                    TextButton(onClick = { showDeleteDialog.value = true }, enabled = !state.isSaving, modifier = Modifier.fillMaxWidth()) {
                        Text("Удалить товар", color = StorefrontColors.error)
                    }
                }
            }
        }
    }
    // Confirming clears the flag and then calls onBack directly, so the dirty check is not run
    // again.
    if (showDiscardDialog.value) {
        AlertDialog(
            onDismissRequest = { showDiscardDialog.value = false },
            title = { Text("Выйти без сохранения?") },
            text = { Text("Изменения будут потеряны.") },
            confirmButton = { TextButton(onClick = { showDiscardDialog.value = false; onBack() }) { Text("Выйти") } },
            dismissButton = { TextButton(onClick = { showDiscardDialog.value = false }) { Text("Остаться") } },
        )
    }
    // Confirming only closes the dialog and calls delete; this screen does not call onBack
    // afterwards.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("Удалить товар?") },
            confirmButton = { TextButton(onClick = { showDeleteDialog.value = false; viewModel.delete() }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("Отмена") } },
        )
    }
}

/** Leaves at once when nothing changed (or a save is running); otherwise asks first. */
internal fun attemptBack(
    state: ProductFormState,
    viewModel: FoodSellerProductFormViewModel,
    onBack: () -> Unit,
    showDiscardDialog: MutableState<Boolean>,
) {
    // While a save runs, back leaves at once even with changes. When no save runs and isDirty is
    // true, only the dialog opens. In every other case onBack is called.
    if (!state.isSaving && viewModel.isDirty()) showDiscardDialog.value = true else onBack()
}

@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    isError: Boolean = false,
    singleLine: Boolean = true,
    number: Boolean = false,
) {
    // number only picks a numeric keyboard; input is not filtered here, so the field can still
    // hold any text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        isError = isError,
        singleLine = singleLine,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
    )
}
