/*
 * Builds the seller's screen for calling a free courier, drawing every field from vm.uiState and
 * sending each edit back to the view model. One-shot events from vm.events show a toast, open the
 * share sheet or close the screen. Local state controls only the zone sheet, the schedule sheet,
 * the address edit dialog and the share sheet. The confirm dialog is the exception, since it
 * follows state.showConfirmDialog from the view model. The map picker returns its result through
 * an activity-result launcher, which passes the chosen address and coordinates to
 * vm.onMapAddressSelected.
 */
package com.selnenix.vl.food_seller.call.components

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.AddressMapPickerActivity
import com.selnenix.vl.food_seller.call.FreeCourierEvent
import com.selnenix.vl.food_seller.call.FreeCourierViewModel
import com.selnenix.vl.food_seller.call.freeCourierZoneFitLabel
import com.selnenix.vl.food_seller.share.DeliveryShareSheet
import com.selnenix.vl.putConfirmedPickerPoint

/**
 * Free courier call: recipient by phone, delivery address (typed, pasted, from the map), zone and
 * its price, courier type, pickup time, door delivery / payment to collect, comment; a confirm
 * dialog sends the call, then the tracking link can be shared with the recipient.
 */
@Composable
fun FreeCourierCallScreen(vm: FreeCourierViewModel, onClose: () -> Unit) {
    // The view model owns all form state. The remembered values below only decide which overlay is
    // open, so they reset when this composable leaves composition.
    val state = vm.uiState
    val context = LocalContext.current
    // Non-null while the share sheet is shown. It holds the event that carries the link, phone,
    // public code and request id.
    var shareSheet by remember { mutableStateOf<FreeCourierEvent.ShowShareSheet?>(null) }
    var showZones by remember { mutableStateOf(false) }
    var showSchedule by remember { mutableStateOf(false) }
    // Null hides the address edit dialog. A non-null value is the draft text being typed, and it
    // starts from state.address when editing opens.
    var editedAddress by remember { mutableStateOf<String?>(null) }
    // Keyed on vm, so collection restarts only if a different view model is passed, and it stops
    // when the screen leaves composition.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is FreeCourierEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                is FreeCourierEvent.ShowShareSheet -> shareSheet = event
                // Dismissed closes the screen through the same callback as the Close button.
                FreeCourierEvent.Dismissed -> onClose()
            }
        }
    }
    // A result with no data is ignored before the result code is checked, so a cancelled picker
    // that returns no intent changes nothing.
    val mapPicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data ?: return@rememberLauncherForActivityResult
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // A missing coordinate extra arrives as Double.NaN, and the address defaults to an empty
        // string.
        vm.onMapAddressSelected(
            data.getStringExtra(AddressMapPickerActivity.EXTRA_SELECTED_ADDRESS).orEmpty(),
            data.getDoubleExtra(AddressMapPickerActivity.EXTRA_SELECTED_LAT, Double.NaN),
            data.getDoubleExtra(AddressMapPickerActivity.EXTRA_SELECTED_LNG, Double.NaN),
        )
    }

    // systemBarsPadding keeps the header and form clear of the status and navigation bars.
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Вызов курьера", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onClose) { Text("Закрыть") }
        }
        when {
            // Loading is checked first, so a spinner shows even if an earlier contextError is
            // still set.
            state.isContextLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            state.contextError != null -> Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(state.contextError)
                // Retry calls vm.loadContext again, which moves the screen back into the loading
                // or error branch depending on the new state.
                Button(onClick = vm::loadContext, content = ComposableSingletonsFreeCourierCallScreen.retryButtonLabel)
            }
            else -> Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Both callbacks read the clipboard at click time and pass its first clip as
                // trimmed text. The text is empty when the clipboard has nothing.
                FreeCourierRecipientCard(
                    state = state,
                    vm = vm,
                    onCheckRecipient = { vm.lookupRecipient() },
                    onPasteClick = { vm.parseClipboard(clipboardText(context)) },
                )
                // The map picker opens on the current address and the pickup point's service city
                // id, or 0 when that id is null. It also carries any point the user confirmed
                // earlier.
                FreeCourierAddressCard(
                    state = state,
                    vm = vm,
                    onEditClick = { editedAddress = state.address },
                    onMapClick = {
                        mapPicker.launch(
                            Intent(context, AddressMapPickerActivity::class.java)
                                .putExtra(AddressMapPickerActivity.EXTRA_INITIAL_ADDRESS, state.address)
                                .putExtra(AddressMapPickerActivity.EXTRA_SERVICE_CITY_ID, state.pickupPointServiceCityId ?: 0)
                                .putConfirmedPickerPoint(state.pickerPoint),
                        )
                    },
                    onPasteCoordinatesClick = { vm.pasteDeliveryCoordinatesFromClipboard(clipboardText(context)) },
                )
                // Tapping the zone card only opens the zone sheet below, while retry asks the view
                // model for the zone quote again.
                FreeCourierZoneCard(state = state, onZoneClick = { showZones = true }, onRetryClick = vm::retryZoneQuote)
                FreeCourierCourierTypeSelector(state = state, onTypeSelected = vm::onCourierTypeChanged)
                FreeCourierScheduleCard(state = state, onPickTimeClick = { showSchedule = true })
                // Shown only when the chosen pickup time falls under a different tariff from an
                // immediate call.
                if (state.scheduledTariffDiffersFromNow) ComposableSingletonsFreeCourierCallScreen.tariffWarningText()
                // The door delivery switch appears only when the state allows it, and its label
                // shows the surcharge in tokens.
                if (state.doorDeliveryAvailable) {
                    ToggleRow("До двери (+${state.doorDeliverySurchargeTokens} жетонов)", state.deliveryToDoor, vm::onDeliveryToDoorChanged)
                }
                if (state.energyDrinks18PlusAvailable) {
                    ToggleRow("В заказе энергетики 18+", state.containsEnergyDrinks18Plus, vm::onEnergyDrinks18PlusChanged)
                }
                // The payment-to-collect block appears only when collecting from the customer is
                // available. Each chip sends its method key: "paid", "cash" or "terminal".
                if (state.customerPaymentCollectionAvailable) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("paid" to "Оплачено", "cash" to "Наличные", "terminal" to "Терминал").forEach { (method, label) ->
                            FilterChip(
                                selected = state.customerPaymentMethod == method,
                                onClick = { vm.onCustomerPaymentMethodChanged(method) },
                                label = { Text(label) },
                            )
                        }
                    }
                    // An amount is asked for only when the courier has to collect money, meaning
                    // cash or terminal. A view-model error marks the field and is shown under it.
                    if (state.customerPaymentMethod != "paid") {
                        OutlinedTextField(
                            value = state.customerPaymentAmount,
                            onValueChange = vm::onCustomerPaymentAmountChanged,
                            modifier = Modifier.fillMaxWidth(),
                            label = ComposableSingletonsFreeCourierCallScreen.amountFieldLabel,
                            placeholder = ComposableSingletonsFreeCourierCallScreen.amountFieldPlaceholder,
                            isError = state.customerPaymentAmountError != null,
                            supportingText = state.customerPaymentAmountError?.let { error -> { Text(error) } },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
                // The action row's cancel closes the screen. Submit goes to vm.onSubmitClick,
                // which can raise the confirm dialog through state.
                FreeCourierCommentCard(state = state, onCommentChange = vm::onCommentChange)
                FreeCourierActionRow(state = state, onCancel = onClose, onSubmit = vm::onSubmitClick, modifier = Modifier.padding(bottom = 16.dp))
            }
        }
    }

    // Picking a zone sends it to the view model and closes the sheet in the same click. Each
    // zone's fit label comes from the current address fit and zone resolution.
    if (showZones) {
        FreeCourierZoneBottomSheet(
            zones = state.zones,
            selectedZoneId = state.selectedZoneId,
            zonePriceMap = state.zonePriceMap,
            zoneErrorMap = state.zoneErrorMap,
            basePriceTokens = state.zoneBasePriceTokens,
            onSelect = { vm.onZoneSelected(it); showZones = false },
            onDismiss = { showZones = false },
            zoneFitLabel = { freeCourierZoneFitLabel(it, state.zoneAddressFit, state.zoneResolution) },
        )
    }
    // The sheet is bounded by the minimum lead time, the service city's timezone and the pickup
    // point's working hours. Confirming stores the instant and closes the sheet.
    if (showSchedule) {
        FreeCourierScheduleSheet(
            currentInstant = state.selectedInstant,
            delayMinutes = state.minLeadMinutes,
            timezone = state.serviceCityTimezone,
            onConfirm = { vm.onScheduledInstantChanged(it); showSchedule = false },
            onDismiss = { showSchedule = false },
            pickupHours = state.pickupWorkingHours,
        )
    }
    // The dialog edits only the local draft. The view model sees the text only on Save, and
    // dismissing throws the draft away.
    editedAddress?.let { address ->
        AlertDialog(
            onDismissRequest = { editedAddress = null },
            title = ComposableSingletonsFreeCourierCallScreen.addressDialogTitle,
            text = { OutlinedTextField(address, { editedAddress = it }, label = ComposableSingletonsFreeCourierCallScreen.addressFieldLabel) },
            confirmButton = {
                Button(onClick = { vm.onManualAddressEdited(address); editedAddress = null }, content = ComposableSingletonsFreeCourierCallScreen.saveButtonLabel)
            },
            dismissButton = { TextButton(onClick = { editedAddress = null }, content = ComposableSingletonsFreeCourierCallScreen.editCancelButtonLabel) },
        )
    }
    // Opening and closing this dialog is controlled by the view model, so both dismiss paths call
    // vm.onConfirmDialogDismiss.
    if (state.showConfirmDialog) {
        AlertDialog(
            onDismissRequest = vm::onConfirmDialogDismiss,
            title = ComposableSingletonsFreeCourierCallScreen.confirmDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A blank recipient name is shown as the placeholder "Получатель".
                    Text("${state.name.ifBlank { "Получатель" }}, ${state.phone}")
                    Text(state.courierAddressSummary)
                    // The price part is added only when the selected zone has a known token price,
                    // for example "Зона: Центр · 150 жетонов".
                    state.selectedZone?.let { zone -> Text("Зона: ${zone.title}" + (state.selectedZonePriceTokens?.let { " · $it жетонов" } ?: "")) }
                }
            },
            confirmButton = { Button(onClick = vm::onConfirmDialogConfirm, content = ComposableSingletonsFreeCourierCallScreen.confirmButtonLabel) },
            dismissButton = { TextButton(onClick = vm::onConfirmDialogDismiss, content = ComposableSingletonsFreeCourierCallScreen.confirmCancelButtonLabel) },
        )
    }
    // Sharing reports the request id and the sheet's result to the view model. Dismissing the
    // sheet also closes the whole screen, because the call has already been sent by then.
    shareSheet?.let { share ->
        DeliveryShareSheet(
            link = share.link,
            customerPhone = share.recipientPhone,
            title = "Доставка ${share.publicCode}",
            onDismiss = { shareSheet = null; onClose() },
            onShared = { vm.markShareSent(share.requestId, it) },
        )
    }
}

/**
 * A label that fills the free width, followed by a switch whose new value is passed straight to
 * onChange.
 */
@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The first clip as text; empty when there is none. */
private fun clipboardText(context: Context): String =
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()?.trim().orEmpty()
