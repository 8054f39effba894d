/*
 * Shows a step-by-step Compose form for creating an errand of either kind, delivery or purchase,
 * built from ErrandsUiState. Every input writes back through ErrandsViewModel, usually by passing
 * model.draft a copy transform. Each field displays the current draft value, so the view model's
 * draft is the only record of what was entered. Until a kind is chosen only the kind picker is
 * shown; after that a LazyColumn shows a header, the step picked by createStep (route, then
 * details, then payment), and a footer. Point cards open AddressMapPickerActivity through an
 * activity-result launcher and send the returned address and coordinates to vm.pickup or
 * vm.dropoff. The time card keeps two local states that record which picker dialog is open.
 */
package com.selnenix.vl.errands.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.scale
import com.selnenix.vl.AddressMapPickerActivity
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierPill
import com.selnenix.vl.courier.components.CourierFooter
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandCategory
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandKind
import com.selnenix.vl.errands.ErrandSettlement
import com.selnenix.vl.errands.ErrandTariffDto
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel
import com.selnenix.vl.putConfirmedPickerPoint
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale


/**
 * Each pair is the kilogram value stored in draft.weightKg and the chip text. A chip counts as
 * selected when its kilogram value equals weightKg, and the summary shows the stored number after
 * the category, for example ", до 5 кг".
 */
private val WEIGHT_PRESETS = listOf(1 to "до 1 кг", 5 to "до 5 кг", 10 to "до 10 кг", 20 to "до 20 кг")

/**
 * Entry point of the wizard, drawn entirely from state. The step builders are LazyListScope
 * extensions, so each one adds its own items between the header item and the footer item of a
 * single list.
 */
@Composable
fun ErrandCreateWizard(
    state: ErrandsUiState,
    vm: ErrandsViewModel,
    modifier: Modifier = Modifier,
) {
    // No kind chosen yet: only the picker is drawn and the function returns early, so this screen
    // has no header and no back button.
    if (state.createKind == null) {
        ErrandKindPicker(state, vm, modifier)
        return
    }
    // Lays the wizard out as one lazy list: a header item, then the current step's items, then a
    // footer item.
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title follows isPurchaseKind. Back always calls vm.prevStep, and the view model
        // decides what back means on each step.
        item { CourierHeroHeader(title = if (state.isPurchaseKind) "Купить и привезти" else "Отвезти", onBack = vm::prevStep) }
        // Step 0 is the route and step 1 the details. Every other value, including any step number
        // above 2, draws the payment step.
        when (state.createStep) {
            0 -> routeStep(state, vm)
            1 -> detailsStep(state, vm)
            else -> paymentStep(state, vm)
        }
        item { CourierFooter() }
    }
}

/** Lets the user choose the kind of errand while none is chosen yet. */
@Composable
private fun ErrandKindPicker(
    state: ErrandsUiState,
    model: ErrandsViewModel,
    modifier: Modifier = Modifier,
) {
    // Lays the title and kind cards out in one column with the same horizontal padding and spacing
    // as the wizard's list.
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(6.dp))
        Text("Что нужно сделать?", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The delivery card is always offered. Tapping it calls chooseKind, which gives createKind
        // a value, so the next composition draws the wizard instead of this picker.
        KindCard(
            vector = Icons.Default.Inventory2,
            title = "Отвезти",
            description = "Забрать в одном месте и доставить в другое",
            onClick = { model.chooseKind(ErrandKind.DELIVERY) },
        )
        // The purchase card appears only when at least one settlement option exists, because the
        // purchase step lists those options for paying for the goods.
        if (state.settlements.isNotEmpty()) {
            KindCard(
                vector = Icons.Default.ShoppingCart,
                title = "Купить и привезти",
                description = "Курьер сходит в магазин за покупкой — оплату товара выберете на следующем шаге",
                onClick = { model.chooseKind(ErrandKind.PURCHASE) },
            )
        }
    }
}

/**
 * The click handler goes into the modifier passed to CourierSectionCard, so a tap anywhere on the
 * card chooses the kind. The card's visible content comes from kindCardContent.
 */
@Composable
private fun KindCard(vector: ImageVector, title: String, description: String, onClick: () -> Unit) {
    CourierSectionCard(modifier = Modifier.clickable(onClick = onClick), radius = 18.dp) {
        kindCardContent(vector, title, description)
    }
}

/**
 * Draws one kind option as a row: an icon tile, the title with the subtitle under it, and a
 * chevron at the end. The ColumnScope receiver lets it be placed directly inside a card's content.
 */
@Composable
fun ColumnScope.kindCardContent(icon: ImageVector, title: String, subtitle: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Draws the icon on a rounded tonal tile; the 12 dp padding around the 26 dp icon sets the
        // tile's size.
        Surface(shape = RoundedCornerShape(16.dp), color = ErrandsColors.tonalSurface) {
            Icon(icon, null, tint = ErrandsColors.accent, modifier = Modifier.padding(12.dp).size(26.dp))
        }
        Spacer(Modifier.width(14.dp))
        // The text column takes all width left over by the icon tile and the chevron, so the
        // chevron stays at the right edge however long the subtitle is.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = ErrandsColors.textPrimary)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textSecondary)
        }
        Spacer(Modifier.width(8.dp))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = ErrandsColors.textHint, modifier = Modifier.size(22.dp))
    }
}

// ─── ЭТАП МАРШРУТА — заметно разные сценарии для ПОКУПКИ и ДОСТАВКИ ───────────
//   ПОКУПКА:   «Где купить» (+ подсказка) → «Куда привезти»
//   ДОСТАВКА: «Откуда забрать» (подъезд/этаж/ориентир) → «Куда доставить»
private fun LazyListScope.routeStep(state: ErrandsUiState, vm: ErrandsViewModel) {
    // One flag drives every label and option difference between the two route scenarios.
    val purchase = state.isPurchaseKind
    // filled = true marks the pickup point, which is the shop for a purchase. showShopHint is
    // passed as !purchase, so the contact fields and the fill-from-profile button appear on this
    // card only for deliveries.
    item {
        PointCard(
            title = if (purchase) "Где купить" else "Откуда забрать",
            filled = true,
            state = state,
            vm = vm,
            label = if (purchase) "Магазин, аптека, рынок" else null,
            showShopHint = !purchase,
            addressPlaceholder = if (purchase) "Название магазина, ориентир" else "Подъезд, этаж, ориентир",
        )
    }
    // The second card is the drop-off point. It keeps PointCard's default showShopHint = true, so
    // recipient name and phone are asked for in both kinds.
    item {
        PointCard(title = if (purchase) "Куда привезти" else "Куда доставить", filled = false, state = state, vm = vm)
    }
    // The item is added for both kinds. For a delivery it draws nothing, so it adds an empty slot
    // to the list.
    item {
        if (purchase) {
            Text("Магазин можно не указывать", style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textHint)
        }
    }
}

// Content of a pickup/drop-off point card: title row, address picker, instructions
// and, when contacts are shown, the contact name and phone inputs.
@Composable
private fun ColumnScope.ErrandPointCard(
    title: String,
    hint: String?,
    address: String,
    latitude: Double,
    longitude: Double,
    isPickup: Boolean,
    showContact: Boolean,
    labelInstructions: String,
    state: ErrandsUiState,
    draft: ErrandDraft,
    model: ErrandsViewModel,
    mapLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
) {
    // Title row. The title takes the free width, and the button that fills contact fields from the
    // profile (fillFromProfile, with isPickup choosing the point) appears only where contacts are
    // shown.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.Bold, color = ErrandsColors.textPrimary, modifier = Modifier.weight(1f))
        if (showContact) {
            androidx.compose.material3.TextButton(onClick = { model.fillFromProfile(isPickup) }) { Text("Из профиля") }
        }
    }
    // The hint is shown only when the caller passes one; PointCard passes its label argument here.
    if (hint != null) {
        Text(hint, style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textHint)
    }
    Spacer(Modifier.height(8.dp))
    // A tap opens the map picker. It passes the current address, this point's coordinates as
    // fallbacks, the confirmed point stored in the draft for this side, and the service zone
    // GeoJSON from the tariff. The zone extra is null when config or tariff is missing.
    ErrandAddressField(
        value = address,
        onClick = {
            mapLauncher.launch(
                Intent(ctx, AddressMapPickerActivity::class.java)
                    .putExtra("address_map_picker_initial_address", address)
                    .putExtra("address_map_picker_fallback_lat", latitude)
                    .putExtra("address_map_picker_fallback_lng", longitude)
                    .putConfirmedPickerPoint(draft.pickerPoint(isPickup))
                    .putExtra("address_map_picker_zone_geojson", state.config?.tariff?.serviceAreaGeoJson)
                    .putExtra(
                        "address_map_picker_zone_hint",
                        "Поручения выполняются только внутри выделенной зоны",
                    ),
            )
        },
    )
    // Warns whenever the stored coordinates fall outside the service area, as judged by
    // isPointOutsideArea. The warning does not stop the user from continuing.
    if (state.isPointOutsideArea(latitude, longitude)) {
        Spacer(Modifier.height(8.dp))
        CourierInfoBanner("Адрес за пределами зоны обслуживания поручений", isWarning = true)
    }
    Spacer(Modifier.height(10.dp))
    // One field serves both points: isPickup picks which draft field is shown and which one the
    // copy updates.
    OutlinedTextField(
        value = if (isPickup) draft.pickupInstructions else draft.dropoffInstructions,
        onValueChange = { v -> model.draft { d -> if (isPickup) d.copy(pickupInstructions = v) else d.copy(dropoffInstructions = v) } },
        label = { Text(labelInstructions) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )
    // Contact name and phone are drawn only for cards created with showContact.
    if (showContact) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = if (isPickup) draft.pickupContactName else draft.dropoffContactName,
            onValueChange = { v -> model.draft { d -> if (isPickup) d.copy(pickupContactName = v) else d.copy(dropoffContactName = v) } },
            label = { Text("Имя контакта") },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Filled.Person, null) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        // The phone check counts digits only and ignores spaces, plus signs and brackets. For
        // example, "+7 (900) 12" has 6 digits and is flagged; an empty field has 0 and is not
        // flagged; 10 or more digits always pass, since there is no upper limit.
        val contactPhone = if (isPickup) draft.pickupContactPhone else draft.dropoffContactPhone
        val phoneDigits = contactPhone.filter { it.isDigit() }.length
        val phoneError = phoneDigits > 0 && phoneDigits < 10
        OutlinedTextField(
            value = contactPhone,
            onValueChange = { v -> model.draft { d -> if (isPickup) d.copy(pickupContactPhone = v) else d.copy(dropoffContactPhone = v) } },
            label = { Text("Телефон") },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Filled.Phone, null) },
            isError = phoneError,
            supportingText = if (phoneError) { { Text("Номер слишком короткий") } } else null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
    }
}

/**
 * The kinds differ in card order and content. A purchase shows what to buy, then the budget card,
 * then size and weight without category chips. A delivery starts with the cargo category chips,
 * then the description. The time card always comes last.
 */
private fun LazyListScope.detailsStep(
    state: ErrandsUiState,
    vm: ErrandsViewModel,
) {
    if (state.isPurchaseKind) {
        item { DescriptionCard(draft = state.draft, model = vm, isBuying = true) }
        item { PurchaseCard(state = state, model = vm) }
        item { CargoCard(draft = state.draft, model = vm, hasKindChips = false) }
    } else {
        item { CargoCard(draft = state.draft, model = vm, hasKindChips = true) }
        item { DescriptionCard(draft = state.draft, model = vm, isBuying = false) }
    }
    item { TimeCard(state = state, model = vm) }
}

/**
 * hasKindChips changes the title and adds the category chips. The weight chips and the size field
 * appear in both variants.
 */
@Composable
private fun CargoCard(
    draft: ErrandDraft,
    model: ErrandsViewModel,
    hasKindChips: Boolean,
) {
    // Everything in the card is stacked in one CourierSectionCard; the spacers set the gaps
    // between the groups.
    CourierSectionCard {
        Text(
            text = if (hasKindChips) "Что везём" else "Габариты покупки",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        if (hasKindChips) {
            Spacer(Modifier.height(10.dp))
            // FlowRow wraps the chips onto extra lines when they don't fit the card's width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) { cargoCategoryChips(draft = draft, model = model) }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Примерный вес",
            color = ErrandsColors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(6.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) { cargoWeightChips(draft = draft, model = model) }
        // Gap between the weight chips and the size field below them.
        Spacer(Modifier.height(10.dp))
        // The field shows draft.size, so an edit appears only after cargoNoteChanged updates
        // the draft.
        OutlinedTextField(
            value = draft.size,
            onValueChange = { cargoNoteChanged(model = model, value = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { CargoSizeLabel() },
            placeholder = { CargoSizePlaceholder() },
            singleLine = true,
        )
    }
}

/**
 * Lists every ErrandCategory except PURCHASE, so a delivery cannot choose the purchase category
 * here. A chip counts as selected when its key equals draft.category. Tapping a chip sets that
 * key; tapping the selected chip again keeps it, unlike the weight chips, which toggle off.
 */
@Composable
private fun FlowRowScope.cargoCategoryChips(draft: ErrandDraft, model: ErrandsViewModel) {
    ErrandCategory.entries.filterNot { it == ErrandCategory.PURCHASE }.forEach { category ->
        FilterChip(
            selected = draft.category == category.key,
            onClick = {
                model.draft { it.copy(category = category.key) }
            },
            label = { Text(category.title) },
            colors = errandChipColors(),
            border = null,
        )
    }
}

/**
 * Example: with weightKg = 5, tapping "до 5 кг" sets it to null and tapping "до 10 кг" sets it to
 * 10. When weightKg holds a value that is not a preset, no chip is shown as selected.
 */
@Composable
private fun FlowRowScope.cargoWeightChips(draft: ErrandDraft, model: ErrandsViewModel) {
    WEIGHT_PRESETS.forEach { (kg, label) ->
        FilterChip(
            selected = draft.weightKg == kg,
            onClick = {
                // Tapping the selected preset again clears the weight
                model.draft { it.copy(weightKg = if (it.weightKg == kg) null else kg) }
            },
            label = { Text(label) },
            colors = errandChipColors(),
            border = null,
        )
    }
}

/**
 * The size is stored exactly as typed, so clearing it leaves an empty string rather than null.
 */
private fun cargoNoteChanged(model: ErrandsViewModel, value: String) {
    model.draft { it.copy(size = value) }
}

/**
 * The description is multi-line (minLines = 3, not singleLine) and is stored exactly as typed.
 * isBuying changes only the title and the example placeholder.
 */
@Composable
private fun DescriptionCard(draft: ErrandDraft, model: ErrandsViewModel, isBuying: Boolean) {
    CourierSectionCard {
        Text(
            text = if (isBuying) "Что купить" else "Что нужно сделать",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        // Each keystroke replaces draft.description with the full new text through model.draft.
        OutlinedTextField(
            value = draft.description,
            onValueChange = { value ->
                model.draft { it.copy(description = value) }
            },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(if (isBuying) "Молоко 2 шт, хлеб, яйца С0 — десяток" else "Например: забрать документы у охраны и отвезти в офис")
            },
            minLines = 3,
        )
    }
}

/**
 * FlowRow needs the experimental layout opt-in. The card holds the budget, the settlement choice,
 * and a note that explains the chosen settlement.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PurchaseCard(state: ErrandsUiState, model: ErrandsViewModel) {
    // Reads the budget from the draft; an empty budget is not validated.
    val draft = state.draft
    // Show the error only once the user has typed something.
    val budgetError = model.purchaseBudgetError(draft.purchaseBudgetRubles).takeIf { draft.purchaseBudgetRubles.isNotBlank() }
    // Example for the budget field: pasting "1 500,50" keeps only the digits, "150050", which is
    // then cut to 6 characters. The field never holds separators or a sign. When there is no
    // error, the supporting text depends on whether the chosen settlement is prepaid.
    CourierSectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.ShoppingCart, contentDescription = null, tint = ErrandsColors.accent, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text("Бюджет на покупку", fontWeight = FontWeight.Bold, color = ErrandsColors.textPrimary)
        }
        Spacer(Modifier.height(10.dp))
        // Whole rubles only, capped at 6 digits.
        OutlinedTextField(
            value = draft.purchaseBudgetRubles,
            onValueChange = { raw -> model.draft { it.copy(purchaseBudgetRubles = raw.filter(Char::isDigit).take(6)) } },
            singleLine = true,
            isError = budgetError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            suffix = { Text("₽") },
            supportingText = {
                Text(
                    text = budgetError ?: if (ErrandSettlement.of(draft.purchaseSettlement).prepaid) "Эту сумму переведёте курьеру до покупки" else "Курьер должен понимать, сколько своих денег взять",
                    color = if (budgetError != null) ErrandsColors.errorText else ErrandsColors.textHint,
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // The heading and the pills appear only when there are at least two options. With a single
        // option there is nothing to choose, and draft.purchaseSettlement stays as the view model
        // set it.
        if (state.settlements.size > 1) {
            Text("Как оплатите товар", style = MaterialTheme.typography.labelLarge, color = ErrandsColors.textSecondary)
        }
        // This spacer is drawn whether or not the chooser appears, so the gap above the note stays
        // the same.
        Spacer(Modifier.height(6.dp))
        if (state.settlements.size > 1) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The pill whose key equals draft.purchaseSettlement is drawn active. Tapping any
                // pill stores its key.
                state.settlements.forEach { option ->
                    CourierPill(title = option.title, active = draft.purchaseSettlement == option.key) {
                        model.draft { it.copy(purchaseSettlement = option.key) }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The note, like the budget hint above, takes the prepaid flag from ErrandSettlement.of on
        // the stored key.
        val note = if (ErrandSettlement.of(draft.purchaseSettlement).prepaid) {
            "Курьер пришлёт реквизиты СБП после принятия — переведите сумму до похода в магазин. Курьеру не придётся тратить свои."
        } else {
            "Курьер купит на свои и передаст чек. Стоимость покупки вы возвращаете сверх оплаты за доставку."
        }
        Text(note, style = MaterialTheme.typography.bodySmall, color = ErrandsColors.textHint)
    }
}

// Content of the courier card's time section: header, mode chips and the date/time tiles.
// Both time tiles open the same time picker; the state records which bound is being edited.
@Composable
private fun ColumnScope.ErrandCardTimeCard(
    draft: ErrandDraft,
    model: ErrandsViewModel,
    showDatePicker: MutableState<Boolean>,
    timePickerTarget: MutableState<String?>,
) {
    // Header row of the time section: a clock icon and the section title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Filled.Schedule,
            null,
            Modifier.size(20.dp),
            tint = ErrandsColors.accent,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "Когда забрать",
            color = ErrandsColors.textPrimary,
            fontWeight = FontWeight.Bold,
        )
    }
    Spacer(Modifier.height(10.dp))
    // The mode chips sit in one Row that does not wrap; each label stays on one line and is
    // clipped if it is too long.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The codes are stored as draft.timeMode, because the checks below compare
        // draft.timeMode to the same literals. The lambda is keyed on model and code, so each chip
        // keeps one click handler until either changes.
        listOf("asap" to "Скорее", "exact" to "Точно", "interval" to "Интервал").forEach { (code, label) ->
            FilterChip(
                selected = draft.timeMode == code,
                onClick = remember(model, code) {
                    { model.draft { it.copy(timeMode = code) } }
                },
                label = {
                    Text(
                        text = label,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                        style = MaterialTheme.typography.labelMedium,
                    )
                },
                colors = errandChipColors(),
                border = null,
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    // In asap mode there is no date or time to pick, so only an explanation is shown. The date and
    // time already in the draft are kept but not shown.
    if (draft.timeMode == "asap") {
        Text(
            text = "Курьер заберёт отправление в ближайшее время",
            style = MaterialTheme.typography.bodyMedium,
            color = ErrandsColors.textSecondary,
        )
    } else {
        // Date and time tiles; the date tile gets a weight of 1.5 and each time tile a weight of
        // 1.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ErrandValueTile(
                label = "Дата",
                value = formatErrandDay(draft.date),
                icon = Icons.Filled.CalendarToday,
                modifier = Modifier.weight(1.5f),
                onClick = remember {
                    { showDatePicker.value = true }
                },
            )
            // The first time tile edits fromTime in both the exact and interval modes; only its
            // label changes, from "Время" to "С".
            ErrandValueTile(
                label = if (draft.timeMode == "interval") "С" else "Время",
                value = formatErrandTime(draft.fromTime),
                icon = Icons.Filled.Schedule,
                modifier = Modifier.weight(1f),
                onClick = remember {
                    { timePickerTarget.value = "from" }
                },
            )
            // The end-of-interval tile exists only in interval mode; it sets the target to "to" so
            // the picker edits toTime.
            if (draft.timeMode == "interval") {
                ErrandValueTile(
                    label = "До",
                    value = formatErrandTime(draft.toTime),
                    icon = Icons.Filled.Schedule,
                    modifier = Modifier.weight(1f),
                    onClick = remember {
                        { timePickerTarget.value = "to" }
                    },
                )
            }
        }
    }
}

/**
 * The payment step adds three items: the reward card, a warning banner with the tariff's
 * prohibited items text, and the summary to check. The banner is added only when the tariff exists
 * and its text is not blank.
 */
private fun LazyListScope.paymentStep(state: ErrandsUiState, vm: ErrandsViewModel) {
    item {
        // As with the budget, the reward is validated only after something has been typed.
        // rewardError also receives the tariff, which may be null.
        val rewardErr = vm.rewardError(state.draft.rewardRubles, state.config?.tariff).takeIf { state.draft.rewardRubles.isNotBlank() }
        // The card's own ColumnScope is passed as the cs argument.
        CourierSectionCard { rewardCardContent(state, rewardErr, vm, state.config?.tariff, this) }
    }
    state.config?.tariff?.prohibitedText?.takeIf { it.isNotBlank() }?.let { text ->
        item {
            // Warning banner styled with the warning container color and text color.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = ErrandsColors.warningContainer,
            ) {
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Default.WarningAmber, contentDescription = null, modifier = Modifier.size(20.dp), tint = ErrandsColors.warningText)
                    Spacer(Modifier.width(10.dp))
                    Text(text, color = ErrandsColors.warningText, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
    item { SummaryCard(state) }
}

/**
 * The content of the reward card. The error text replaces the tariff range when there is one.
 * Without a tariff and without an error, the supporting text is empty.
 */
@Composable
fun rewardCardContent(
    state: ErrandsUiState,
    rewardErr: String?,
    model: ErrandsViewModel,
    tariff: ErrandTariffDto?,
    cs: ColumnScope
) {
    Text("Оплата курьеру", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    // Each edit is filtered to digits and cut to 7 characters, so the stored value is always
    // either empty or a string of digits.
    OutlinedTextField(
        value = state.draft.rewardRubles,
        onValueChange = { value ->
            // Keep digits only, at most 7 of them
            model.draft { it.copy(rewardRubles = value.filter { c -> c.isDigit() }.take(7)) }
        },
        modifier = Modifier.fillMaxWidth(),
        isError = rewardErr != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        suffix = { Text("₽") },
        supportingText = {
            Text(
                rewardErr ?: tariff?.let {
                    "От ${it.minRewardKopecks / 100} до ${it.maxRewardKopecks / 100} ₽"
                } ?: "",
                color = if (rewardErr != null) ErrandsColors.errorText else ErrandsColors.textHint
            )
        }
    )
}

/**
 * Shows the draft as label and value rows for a final check; blank values appear as a dash (see
 * SummaryRow).
 */
@Composable
private fun SummaryCard(state: ErrandsUiState) {
    val d = state.draft
    CourierSectionCard {
        Text("Проверьте поручение", color = ErrandsColors.textPrimary, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        SummaryRow("Откуда", d.pickupAddress)
        SummaryRow("Куда", d.dropoffAddress)
        SummaryRow(
            "Что везём",
            buildString {
                // ErrandCategory.of turns the stored key into its title; the weight is appended
                // only when it is set.
                append(ErrandCategory.of(d.category).title)
                d.weightKg?.let { append(", до $it кг") }
            }
        )
        // Any mode other than asap or exact, interval included, is shown as a range using both
        // fromTime and toTime.
        SummaryRow(
            "Когда",
            when (d.timeMode) {
                "asap" -> "В ближайшее время"
                "exact" -> "${formatErrandDay(d.date)}, ${formatErrandTime(d.fromTime)}"
                else -> "${formatErrandDay(d.date)}, ${formatErrandTime(d.fromTime)}–${formatErrandTime(d.toTime)}"
            }
        )
        // The recipient row appears only when a phone is set. trim removes the leading space when
        // the name is empty, leaving just the phone.
        if (d.dropoffContactPhone.isNotBlank()) {
            SummaryRow("Получатель", "${d.dropoffContactName} ${d.dropoffContactPhone}".trim())
        }
        // toIntOrNull gives null for an empty field, so the payment note below is shown only for a
        // purchase where both the reward and the budget have been entered.
        val rewardK = d.rewardRubles.toIntOrNull()
        val budgetK = d.purchaseBudgetRubles.toIntOrNull()
        // Example: budget 2000, reward 250, and a settlement that is not prepaid gives "Курьер
        // выкупит на 2000 ₽, вы оплатите до 2250 ₽ …", followed by the settlement title in lower
        // case.
        if (state.isPurchaseKind && rewardK != null && budgetK != null) {
            Spacer(Modifier.height(12.dp))
            val settlement = ErrandSettlement.of(d.purchaseSettlement)
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = ErrandsColors.tonalSurface
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Info, null, tint = ErrandsColors.accent, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Курьер выкупит на ${budgetK} ₽, вы оплатите ${settlement.sumLabel(budgetK, rewardK)}.",
                        color = ErrandsColors.textSecondary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * The label column has a fixed width of 96 dp, so values in every row start at the same x; the
 * value takes the remaining width and wraps.
 */
@Composable
private fun SummaryRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, modifier = Modifier.width(96.dp), color = ErrandsColors.textHint, style = MaterialTheme.typography.bodySmall)
        Text(value.ifBlank { "—" }, modifier = Modifier.weight(1f), color = ErrandsColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Prepaid settlements split the payment: the product amount is sent before the purchase and only
 * deliveryFee is paid at the meeting. Other settlements show one total. In both cases the total is
 * maxProduct + deliveryFee; for example, 1000 and 200 give "до 1200 ₽".
 */
@Composable
private fun settlementSummary(settlement: ErrandSettlement, maxProduct: Int, deliveryFee: Int) {
    Column(modifier = Modifier.padding(12.dp)) {
        if (settlement.prepaid) {
            Text(
                "Переведите курьеру до покупки: до $maxProduct ₽",
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "При встрече — только $deliveryFee ₽ за доставку. Всего до ${maxProduct + deliveryFee} ₽",
                color = ErrandsColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Text(
                "Итого при встрече: до ${maxProduct + deliveryFee} ₽",
                color = ErrandsColors.textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "до $maxProduct ₽ за товар + $deliveryFee ₽ курьеру · ${settlement.title.lowercase()}",
                color = ErrandsColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The picker result of a point card goes to the same point that opened the picker. */
@Composable
private fun PointCard(
    title: String,
    filled: Boolean,
    state: ErrandsUiState,
    vm: ErrandsViewModel,
    label: String? = null,
    showShopHint: Boolean = true,
    addressPlaceholder: String = "Подъезд, этаж, ориентир",
) {
    // One launcher per card; filled, captured in the result lambda, decides whether pickup or
    // drop-off is updated.
    val draft = state.draft
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK } ?: return@rememberLauncherForActivityResult
        // A missing address becomes "" and missing coordinates become NaN. These values are passed
        // to the view model unchanged.
        val address = data.getStringExtra("address_map_picker_selected_address").orEmpty()
        val lat = data.getDoubleExtra("address_map_picker_selected_lat", Double.NaN)
        val lng = data.getDoubleExtra("address_map_picker_selected_lng", Double.NaN)
        if (filled) vm.pickup(address, lat, lng) else vm.dropoff(address, lat, lng)
    }
    CourierSectionCard {
        // Parameter mapping: filled becomes isPickup, label becomes the hint, showShopHint becomes
        // showContact, and addressPlaceholder becomes the label of the instructions field.
        ErrandPointCard(
            title = title,
            hint = label,
            address = if (filled) draft.pickupAddress else draft.dropoffAddress,
            latitude = if (filled) draft.pickupLat else draft.dropoffLat,
            longitude = if (filled) draft.pickupLng else draft.dropoffLng,
            isPickup = filled,
            showContact = showShopHint,
            labelInstructions = addressPlaceholder,
            state = state,
            draft = draft,
            model = vm,
            mapLauncher = launcher,
            ctx = LocalContext.current,
        )
    }
}

/** Read-only address line; a tap opens the map picker. */
@Composable
private fun ErrandAddressField(value: String, onClick: () -> Unit) {
    // The whole surface is clickable, so there is no text input here; the address changes only
    // through the map picker's result.
    Surface(shape = RoundedCornerShape(12.dp), color = ErrandsColors.tonalSurface, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.LocationOn, null, tint = ErrandsColors.accent, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            // A blank address shows the "choose on the map" prompt in the hint color; otherwise
            // the address is shown in the primary color.
            Text(value.ifBlank { "Выбрать на карте" }, color = if (value.isBlank()) ErrandsColors.textHint else ErrandsColors.textPrimary)
        }
    }
}

@Composable
private fun CargoSizeLabel() = Text("Габариты")

@Composable
private fun CargoSizePlaceholder() = Text("Например: коробка 40×30×20 см")

/** The time card with its date and time pickers. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeCard(state: ErrandsUiState, model: ErrandsViewModel) {
    // Reads the draft once; both dialogs start from its date and time values.
    val draft = state.draft
    // Which dialog is open is kept in local remembered state, not in the draft. It lasts only
    // while this list item stays composed. timePickerTarget is null when closed, otherwise "from"
    // or "to".
    val showDatePicker = remember { mutableStateOf(false) }
    val timePickerTarget = remember { mutableStateOf<String?>(null) }
    CourierSectionCard { ErrandCardTimeCard(draft, model, showDatePicker, timePickerTarget) }
    if (showDatePicker.value) {
        val picker = rememberDatePickerState(
            initialSelectedDateMillis = runCatching { LocalDate.parse(draft.date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull(),
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let { ms -> model.draft { it.copy(date = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()) } }
                    showDatePicker.value = false
                }) { Text("Готово") }
            },
        ) { DatePicker(picker) }
    }
    timePickerTarget.value?.let { target ->
        val current = runCatching { LocalTime.parse(if (target == "to") draft.toTime else draft.fromTime) }.getOrDefault(LocalTime.NOON)
        // The picker state belongs to the open dialog. Closing sets the target to null, which
        // removes the dialog, so the next open starts again from the draft.
        val picker = rememberTimePickerState(current.hour, current.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { timePickerTarget.value = null },
            text = { TimePicker(picker) },
            confirmButton = {
                TextButton(onClick = {
                    val time = LocalTime.of(picker.hour, picker.minute).toString()
                    model.draft { if (target == "to") it.copy(toTime = time) else it.copy(fromTime = time) }
                    timePickerTarget.value = null
                }) { Text("Готово") }
            },
        )
    }
}

/** One tile of the time card: a label over its value. */
@Composable
private fun ErrandValueTile(label: String, value: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier carries the row weight, and the click handler is added to it so the
    // whole tile responds.
    Surface(shape = RoundedCornerShape(12.dp), color = ErrandsColors.tonalSurface, modifier = modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(10.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = ErrandsColors.textHint)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, tint = ErrandsColors.accent, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text(value, color = ErrandsColors.textPrimary, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Unselected chips use the tonal surface; selected chips use the accent color with a white label.
 * Every chip in this form uses these colors.
 */
@Composable
private fun errandChipColors() = FilterChipDefaults.filterChipColors(
    containerColor = ErrandsColors.tonalSurface,
    selectedContainerColor = ErrandsColors.accent,
    selectedLabelColor = Color.White,
)

/** "2026-12-16" gives "16 дек"; text that is no date is shown as it is. */
private fun formatErrandDay(date: String): String =
    runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))) }.getOrDefault(date.ifBlank { "—" })

/** "14:30" or "14:30:00" gives "14:30". */
private fun formatErrandTime(time: String): String = runCatching { LocalTime.parse(time).toString().take(5) }.getOrDefault(time.ifBlank { "—" })

/** What the customer pays besides the purchase, e.g. "1500 ₽ до покупки и 300 ₽ курьеру". */
private fun ErrandSettlement.sumLabel(budgetRubles: Int, rewardRubles: Int): String =
    if (prepaid) "$budgetRubles ₽ до покупки и $rewardRubles ₽ курьеру" else "до ${budgetRubles + rewardRubles} ₽ ${title.lowercase()}"
