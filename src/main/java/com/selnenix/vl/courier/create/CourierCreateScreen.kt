/*
 * The form that creates a courier request at one pickup point: pickup date and time, delivery
 * address (map picker, profile address, manual edit), delivery zone with its price, recipient and
 * comment. Points with external ordering show ExternalOrderWizardScreen instead. Every action goes
 * to CourierCreateViewModel; its one-off events open the created request, the partner's website
 * or the profile.
 */
package com.selnenix.vl.courier.create

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.ProfileActivity
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSectionCard

/**
 * The view model's events are consumed before anything is drawn. A non-null wizard then replaces
 * the whole screen. Otherwise the header sits over exactly one body, in this order of precedence:
 * spinner, error with retry, unavailable banner, or the form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierCreateScreen(
    vm: CourierCreateViewModel,
    onBack: () -> Unit,
    onOrderCreated: (Int) -> Unit,
) {
    val ui = vm.uiState
    val context = LocalContext.current
    // Keyed on vm, so the collector survives recompositions and restarts only when a different
    // view model is passed. The loop suspends between events and is cancelled when this composable
    // leaves composition.
    LaunchedEffect(vm) {
        for (event in vm.events) {
            when (event) {
                is CourierCreateEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                is CourierCreateEvent.NavigateToRequest -> onOrderCreated(event.requestId)
                // A device without a browser leaves the wizard on the restaurant step.
                is CourierCreateEvent.OpenPartner -> runCatching {
                    // startActivity throws when no activity handles the view intent. runCatching
                    // turns that, or any other throw here, into vm.externalBrowserFailed instead
                    // of a crash.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)))
                }.onFailure { vm.externalBrowserFailed() }
                // An explicit intent to ProfileActivity; nothing is awaited or returned to this
                // screen when the profile closes.
                CourierCreateEvent.OpenProfile -> context.startActivity(Intent(context, ProfileActivity::class.java))
            }
        }
    }
    // The early return means neither the address picker nor CourierCreateDialogs is composed while
    // the wizard is shown. Time sheets for external points therefore come only from the wizard.
    if (ui.wizard != null) {
        ExternalOrderWizardScreen(ui, vm, onExit = onBack)
        return
    }
    // The single callback returned here serves both map buttons in the form: the main map link and
    // "find on map" after a manual edit.
    val pickAddress = rememberCourierAddressPicker(ui, vm)
    // imePadding lifts the column above the keyboard so the recipient fields stay reachable while
    // typing.
    Column(Modifier.fillMaxSize().background(CourierColors.screenBackground).imePadding()) {
        CourierHeroHeader("Вызов курьера", onBack, subtitle = ui.pointInfo?.title)
        // Branch order decides the body. While loading is set the spinner wins even if
        // errorMessage is still filled, and an error hides the unavailable banner.
        when {
            ui.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            ui.errorMessage != null -> Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                CourierInfoBanner(ui.errorMessage, error = true)
                OutlinedButton(onClick = vm::retry) { Text("Повторить") }
            }
            ui.pointUnavailable -> Column(Modifier.padding(16.dp)) {
                // The banner text falls back from the point's availability note, to its label, to
                // a fixed "point unavailable" text.
                CourierInfoBanner(ui.pointInfo?.availabilityNote ?: ui.pointInfo?.availabilityLabel ?: "Точка недоступна", isWarning = true)
            }
            else -> CourierCreateForm(ui, vm, pickAddress)
        }
    }
    // The overlays are composed after the column for every non-wizard body. Each sheet or dialog
    // appears only while its own flag in ui is set.
    CourierCreateDialogs(ui, vm)
}

/**
 * The form keeps no local state. Every value comes from ui and every control calls the view model,
 * which must write back into uiState for a change to show.
 */
@Composable
private fun CourierCreateForm(ui: CourierCreateUiState, vm: CourierCreateViewModel, pickAddress: () -> Unit) {
    // Without point info the form draws nothing at all, rather than cards with missing fields.
    val point = ui.pointInfo ?: return
    // rememberScrollState keeps the scroll position across recompositions caused by typing or
    // price updates.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CourierSectionCard {
            Text(point.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(point.address, color = CourierColors.textSecondary)
            ui.serviceCityName?.let { Text(it, color = CourierColors.textHint, style = MaterialTheme.typography.bodySmall) }
            ui.pointAvailabilityMessage?.let { CourierInfoBanner(it, isWarning = true) }
        }
        CourierSectionCard {
            Text("Когда забрать", fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The shared formatter from the view model's companion keeps this summary and the
                // time sheet rows in the same format.
                Text(
                    "${vm.formatDateLabel(ui.selectedDate)}, ${ui.selectedTime.format(CourierCreateViewModel.timeFormatter)}",
                    Modifier.weight(1f),
                )
                // Rescheduling is blocked while the point is unavailable; the submit button below
                // uses the same flag.
                TextButton(onClick = vm::onPickScheduleClick, enabled = ui.pointAvailable) { Text("Изменить время") }
            }
            // The adjusted-schedule warning stays until the user dismisses it explicitly.
            ui.scheduleAdjustedMessage?.let {
                CourierInfoBanner(it, isWarning = true)
                TextButton(onClick = vm::dismissScheduleAdjustedMessage, content = UnderstoodTextButtonText)
            }
        }
        CourierSectionCard {
            DeliveryAddressLabel()
            // ifBlank also treats an address made only of spaces as not chosen.
            Text(ui.deliveryAddress.ifBlank { "Адрес не выбран" })
            // The extra label is shown only when the current address did not come from the
            // profile.
            if (!ui.addressFromProfile) AddressOnlyForThisRequestLabel()
            ui.deliveryAddressError?.let { Text(it, color = CourierColors.errorText) }
            Row {
                TextButton(onClick = pickAddress, content = MapLinkContent)
                TextButton(onClick = vm::onAddressEditOpen) { Text("Изменить") }
                // The profile shortcut is offered only when a profile address exists and is not
                // already the one in use.
                if (ui.hasProfileAddress && !ui.addressFromProfile) {
                    TextButton(onClick = vm::useProfileAddress, content = AddressFromProfileTextButtonText)
                }
            }
            // While the text was edited after coordinates were set, the user can find the new text
            // on the map or keep the existing point as correct.
            if (ui.addressEditedAfterCoordinates) {
                Row {
                    TextButton(onClick = pickAddress, content = FindOnMapTextButtonContent)
                    TextButton(onClick = vm::confirmCoordinatesForAddress, content = PointCorrectTextButtonText)
                }
            }
            if (ui.canSaveAsMainAddress) {
                // Disabled while a save is running, so repeated taps cannot start a second save.
                TextButton(onClick = vm::saveAsMainAddress, enabled = !ui.isSavingMainAddress) { Text("Сохранить как основной адрес") }
            }
        }
        CourierSectionCard {
            // The zone is matched by id within the current list. An id missing from a refreshed
            // list counts as no selection.
            val zone = ui.availableZones.firstOrNull { it.id == ui.selectedZoneId }
            Text("Зона доставки", fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        // A selected zone without a title falls back to the generic heading.
                        zone != null -> zone.title ?: "Зона доставки"
                        ui.availableZones.isEmpty() -> "Нет зон доставки"
                        else -> "Не выбрана"
                    },
                    Modifier.weight(1f),
                )
                // The picker cannot open on an empty zone list, which the label above reports as
                // "no delivery zones".
                TextButton(onClick = vm::onZonePickerOpen, enabled = ui.availableZones.isNotEmpty()) { Text("Выбрать зону") }
            }
            ui.zoneUnavailableMessage?.let { CourierInfoBanner(it, isWarning = true) }
            // Loading takes priority over everything. After it, an unavailable flag or a null
            // quote both read as "price being clarified". For example, a quote of 150 with
            // priceUnavailable false shows "Доставка: 150 💎".
            Text(
                when {
                    ui.priceLoading -> "Считаем стоимость…"
                    ui.priceUnavailable || ui.quotedDeliveryPrice == null -> "Стоимость уточняется"
                    else -> "Доставка: ${ui.quotedDeliveryPrice} 💎"
                },
                fontWeight = FontWeight.SemiBold,
            )
        }
        CourierSectionCard {
            Text("Получатель", fontWeight = FontWeight.Bold)
            // A controlled field: the typed text only appears once onRecipientNameChange stores it
            // back into ui.recipientName.
            OutlinedTextField(
                value = ui.recipientName,
                onValueChange = vm::onRecipientNameChange,
                label = { Text("Имя получателя") },
                leadingIcon = PersonIcon,
                isError = ui.recipientNameError != null,
                supportingText = ui.recipientNameError?.let { error -> { Text(error) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = ui.recipientPhone,
                onValueChange = vm::onRecipientPhoneChange,
                label = { Text("Телефон получателя") },
                leadingIcon = PhoneIcon,
                isError = ui.recipientPhoneError != null,
                supportingText = ui.recipientPhoneError?.let { error -> { Text(error) } },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The same toggle both opens and closes the comment field. Hiding the field does not
            // clear customerComment.
            if (ui.isCommentExpanded) {
                OutlinedTextField(
                    value = ui.customerComment,
                    onValueChange = vm::onCommentChange,
                    label = CommentLabel,
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = vm::onCommentToggle, content = HideTextButtonText)
            } else {
                TextButton(onClick = vm::onCommentToggle, content = AddCommentTextButtonText)
            }
        }
        // A submit error stays on screen until it is closed with dismissSubmitError.
        ui.submitError?.let {
            CourierInfoBanner(it, error = true)
            TextButton(onClick = vm::dismissSubmitError, content = CloseTextButtonText)
        }
        // The price is added to the label only when quoted and not flagged unavailable, e.g. 150
        // gives "Вызвать курьера · 150 💎". Enabling depends only on point availability; loading
        // shows progress while isSubmitting.
        CourierPrimaryButton(
            text = ui.quotedDeliveryPrice?.takeIf { !ui.priceUnavailable }?.let { "Вызвать курьера · $it 💎" } ?: "Вызвать курьера",
            onClick = { vm.submitRequest() },
            enabled = ui.pointAvailable,
            loading = ui.isSubmitting,
        )
    }
}

/**
 * Each of the five overlays is driven by its own flag in ui. Nothing here stops several from being
 * composed together if more than one flag is set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CourierCreateDialogs(ui: CourierCreateUiState, vm: CourierCreateViewModel) {
    if (ui.showDatePicker) {
        ModalBottomSheet(onDismissRequest = vm::onDatePickerDismiss, containerColor = CourierColors.cardBackground) {
            Text("Дата", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
            LazyColumn {
                // The date list is rebuilt by the view model on each recomposition of the sheet,
                // and the row equal to selectedDate is marked.
                items(vm.buildScheduleDates()) { date ->
                    SheetOptionRow(vm.formatDateLabel(date), date == ui.selectedDate) { vm.onDateSelected(date) }
                }
                item(content = ListSpacer)
            }
        }
    }
    // External points show their own time sheet inside the wizard.
    if (ui.showTimePicker && ui.wizard == null) {
        // When pendingDateForTime is set, its times and its date in the title are shown; otherwise
        // those of the selected date.
        val date = ui.pendingDateForTime ?: ui.selectedDate
        // Times are computed per recomposition. An empty result shows the "no free time" text
        // above an empty list.
        val times = vm.buildAvailableTimesForDate(date)
        ModalBottomSheet(onDismissRequest = vm::onTimePickerDismiss, containerColor = CourierColors.cardBackground) {
            Text("Время · ${date.format(CourierCreateViewModel.dateFormatter)}", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
            if (times.isEmpty()) Text("На этот день свободного времени нет", Modifier.padding(16.dp))
            LazyColumn {
                items(times) { time ->
                    SheetOptionRow(time.format(CourierCreateViewModel.timeFormatter), time == ui.selectedTime) { vm.onTimeSelected(time) }
                }
                item(content = ListSpacer)
            }
        }
    }
    if (ui.showZonePicker) {
        ModalBottomSheet(onDismissRequest = vm::onZonePickerDismiss, containerColor = CourierColors.cardBackground) {
            Text("Зона доставки", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
            LazyColumn {
                // Keying rows by zone id keeps each row's identity stable when the zone list is
                // refreshed or reordered.
                items(ui.availableZones, key = { it.id }) { zone ->
                    val price = zone.previewPriceTokens?.takeIf { zone.previewError.isNullOrBlank() }?.let { " · $it 💎" } ?: " · уточняется"
                    SheetOptionRow((zone.title ?: "Зона доставки") + price, zone.id == ui.selectedZoneId) { vm.onZoneSelected(zone.id) }
                }
                item(content = ListSpacer)
            }
        }
    }
    if (ui.showAddressEdit) {
        // This remember sits inside the if, so it is dropped whenever the dialog closes. Each
        // opening therefore starts from the current deliveryAddress, and cancelling discards the
        // typed text.
        var text by remember { mutableStateOf(ui.deliveryAddress) }
        AlertDialog(
            onDismissRequest = vm::onAddressEditDismiss,
            title = DeliveryAddressLabel,
            text = { OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = { vm.onAddressEditSave(text) }) { Text("Сохранить") } },
            dismissButton = { TextButton(onClick = vm::onAddressEditDismiss, content = CancelOutlinedDialogButtonText) },
        )
    }
    // The same handler runs for an outside tap and for Cancel. Only "Продолжить" calls
    // onPriceChangedConfirm.
    if (ui.showPriceChangedDialog) {
        AlertDialog(
            onDismissRequest = vm::onPriceChangedDismiss,
            title = PriceChangedText,
            text = { Text("Было ${ui.priceChangedFromTokens} 💎, стало ${ui.priceChangedToTokens} 💎. Вызвать курьера по новой цене?") },
            confirmButton = { TextButton(onClick = vm::onPriceChangedConfirm) { Text("Продолжить") } },
            dismissButton = { TextButton(onClick = vm::onPriceChangedDismiss, content = CancelOutlinedButtonText) },
        )
    }
}
