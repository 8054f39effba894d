/*
 * Renders the food-order checkout screen from the cart view model's state, showing a loading box,
 * an error with retry, or the checkout content. The content is a list of collapsible sections
 * (fulfillment, time, payment, recipient, comment) followed by totals, with a bottom bar that
 * holds the order button. The top composable owns the short-lived UI state: which section is open,
 * picker visibility, the delivery-address sheet and a pending map-picker selection. Every business
 * action is forwarded to the view model. One-off view-model events are collected once and given
 * the shared dialog, validation and sheet state holders, and mapCheckoutError turns order failures
 * into dialog states.
 */
package com.selnenix.vl.food_customer.cart.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.AddressMapPickerActivity
import com.selnenix.vl.FoodCustomerErrorUi
import com.selnenix.vl.FoodMobileApiHttpException
import com.selnenix.vl.putConfirmedPickerPoint
import com.selnenix.vl.addresspicker.readAddressSelection
import com.selnenix.vl.addresspicker.shortDeliveryAddress
import com.selnenix.vl.addresspicker.toJson
import com.selnenix.vl.food_customer.cart.CartEvent
import com.selnenix.vl.food_customer.cart.FoodCustomerCartUiState
import com.selnenix.vl.food_customer.cart.FoodCustomerCartViewModel
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodDisclosureRow
import com.selnenix.vl.food_customer.shared.FoodDivider
import com.selnenix.vl.food_customer.shared.FoodBottomBar
import com.selnenix.vl.food_customer.shared.FoodCostRow
import com.selnenix.vl.food_customer.shared.FoodErrorState
import com.selnenix.vl.food_customer.shared.FoodLoadingBox
import com.selnenix.vl.food_customer.shared.FoodMessageDialog
import com.selnenix.vl.food_customer.shared.FoodMessageDialogState
import com.selnenix.vl.food_customer.shared.FoodPrimaryAction
import com.selnenix.vl.food_customer.shared.FoodTopBar
import com.selnenix.vl.profile.ProfileBottomSheetState
import com.selnenix.vl.profile.components.DeliveryAddressBottomSheet
import com.selnenix.vl.profile.deliveryPickerPoint

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Entry composable that wires the view model's state and callbacks into the stateless section
 * composables. onOrderPlaced, onBack and onOpenProfile are also handed to the event collector, so
 * navigation can come from view-model events as well as from taps.
 */
@Composable
fun FoodCustomerCheckoutScreen(
    vm: FoodCustomerCartViewModel,
    onBack: () -> Unit,
    onOrderPlaced: (orderId: Int) -> Unit,
    onOpenProfile: () -> Unit,
    onLoginRequired: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState recomposes the screen each time the view model emits a new UiState; all
    // branches below read this snapshot.
    val uiState by vm.uiState.collectAsState()

    // Null means every section is collapsed. Because only one CheckoutSection value is stored,
    // opening a section closes whichever one was open before.
    var section by remember { mutableStateOf<CheckoutSection?>(null) }
    var showScheduleDatePicker by remember { mutableStateOf(false) }
    var showScheduleTimePicker by remember { mutableStateOf(false) }
    // Kept as a State holder, not only as a delegated var, so the same object can be passed to
    // CheckoutEventCollector. The collector and this composable then read and write one shared
    // value; the dialog and sheet holders below follow the same pattern.
    val validateDeliveryDetailsState = remember { mutableStateOf(false) }
    var validateDeliveryDetails by validateDeliveryDetailsState
    // rememberSaveable keeps the sheet flag across activity recreation, which can happen while
    // AddressMapPickerActivity is in front.
    val showDeliveryAddressSheetState = rememberSaveable { mutableStateOf(false) }
    var showDeliveryAddressSheet by showDeliveryAddressSheetState
    val messageDialogState = remember { mutableStateOf<FoodMessageDialogState?>(null) }
    var messageDialog by messageDialogState
    // The picked point is stored as a JSON string because rememberSaveable can save a String, so a
    // confirmed selection survives recreation.
    var pendingAddressSelectionJson by rememberSaveable { mutableStateOf<String?>(null) }
    // Re-parsed on every recomposition. A non-null result is treated below as the newest point,
    // taking priority over the address and coordinates stored in the profile.
    val pendingAddressSelection = readAddressSelection(pendingAddressSelectionJson)
    // Only a RESULT_OK result whose selection has confirmedByUser set is kept. A cancelled or
    // unconfirmed pick leaves the pending selection and the sheet unchanged.
    val addressPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val selection = readAddressSelection(result.data?.getStringExtra("address_map_picker_selected_selection"))
                ?.takeIf { it.confirmedByUser }
            if (selection != null) {
                // Saving the selection and opening the sheet in one step sends the user straight
                // to filling in apartment, entrance and similar details for the new point.
                pendingAddressSelectionJson = selection.toJson().toString()
                showDeliveryAddressSheet = true
            }
        }
    }

    // Reads uiState when it is called, not when it is defined. The initial address comes from the
    // pending selection, then the profile address, then an empty string; the service city id falls
    // back to 0 when there is no profile.
    fun openDeliveryAddressPicker() {
        val content = uiState as? FoodCustomerCartUiState.Content
        val currentProfile = content?.deliveryProfile
        val initialAddress = pendingAddressSelection?.address ?: currentProfile?.deliveryAddress.orEmpty()
        addressPickerLauncher.launch(
            Intent(context, AddressMapPickerActivity::class.java)
                .putExtra("address_map_picker_initial_address", initialAddress)
                .putExtra("address_map_picker_service_city_id", currentProfile?.serviceCityId ?: 0)
                .putConfirmedPickerPoint(pendingAddressSelection ?: currentProfile?.deliveryPickerPoint()),
        )
    }

    // Keyed on Unit, so collection starts once when the screen enters composition and runs until
    // it leaves. The collector keeps the callbacks captured at that moment, so lambdas passed in
    // later recompositions do not reach it.
    LaunchedEffect(Unit) {
        vm.events.collect(
            CheckoutEventCollector(
                context, onOrderPlaced, vm, onBack, onOpenProfile,
                messageDialogState, validateDeliveryDetailsState, showDeliveryAddressSheetState,
            )
        )
    }

    FoodCustomerTheme {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            FoodTopBar(title = "Оформление", onBack = onBack)

            // Binding uiState to a local val lets Kotlin smart-cast it inside each branch.
            when (val state = uiState) {
                FoodCustomerCartUiState.Loading -> FoodLoadingBox()
                is FoodCustomerCartUiState.Error -> FoodErrorState(state.message, onRetry = vm::load)
                is FoodCustomerCartUiState.Content -> {
                    // weight(1f) gives the list all the height left over, which keeps
                    // CheckoutBottomBar pinned below it instead of pushed off screen.
                    Box(Modifier.weight(1f)) {
                        // Tapping the open section collapses it to null, and tapping another
                        // section replaces it. In onEditAddress, a profile with both coordinates
                        // opens the details sheet directly; otherwise the map picker runs first,
                        // because the sheet needs a latitude and longitude.
                        CheckoutContent(
                            content = state,
                            asapEtaLabel = vm.formatAsapEtaLabel(),
                            section = section,
                            onToggleSection = { section = if (section == it) null else it },
                            onSelectMethod = vm::selectFulfillment,
                            onToggleDoorDelivery = vm::setDoorDelivery,
                            onRetryQuote = vm::retryDeliveryQuote,
                            onEditAddress = {
                                if (state.deliveryProfile?.deliveryLat != null && state.deliveryProfile.deliveryLng != null) {
                                    // Cleared so a sheet the user opened on purpose does not start
                                    // with required fields flagged. Only code holding the shared
                                    // state object, such as the event collector, turns this flag
                                    // on.
                                    validateDeliveryDetails = false
                                    showDeliveryAddressSheet = true
                                } else {
                                    openDeliveryAddressPicker()
                                }
                            },
                            onSetScheduled = vm::setScheduled,
                            onPickDate = { showScheduleDatePicker = true },
                            onPickTime = { showScheduleTimePicker = true },
                            onSelectPayment = vm::selectPayment,
                            onOpenProfile = onOpenProfile,
                            onCommentChange = vm::setComment,
                        )
                    }
                    // A userId above 0 counts as logged in; 0 or a negative id turns the main
                    // button into a login prompt.
                    CheckoutBottomBar(
                        content = state,
                        isLoggedIn = vm.userId > 0,
                        onPlaceOrder = vm::placeOrder,
                        onLoginRequired = onLoginRequired,
                    )
                }
            }

            // Dismissing only clears the state. The positive and negative actions come from the
            // FoodMessageDialogState itself.
            messageDialog?.let { dialog -> FoodMessageDialog(state = dialog, onDismiss = { messageDialog = null }) }

            (uiState as? FoodCustomerCartUiState.Content)?.let { content ->
                if (showScheduleDatePicker) {
                    // Only a positive minEtaMinutes is shown: for example, 45 yields the "45 min"
                    // hint, while null, 0 or a negative value falls back to the generic date
                    // prompt.
                    val minLeadMinutes = content.storefront?.minEtaMinutes?.takeIf { it > 0 }
                    val supportingText = if (minLeadMinutes != null) {
                        "Минимальное время до готовности: $minLeadMinutes мин."
                    } else {
                        "Выберите удобную дату."
                    }
                    // Choosing a date keeps the time already chosen. If no time was set yet, it
                    // uses the time part of vm.minScheduledDateTime(), so date and time are always
                    // set together through setScheduledDateTime.
                    CartDatePickerSheet(
                        dates = vm.buildScheduleDates(),
                        selectedDate = content.scheduledDate,
                        titleText = vm::formatDateOption,
                        supportingText = supportingText,
                        onDateSelected = { date ->
                            vm.setScheduledDateTime(date, content.scheduledTime ?: vm.minScheduledDateTime().toLocalTime())
                            showScheduleDatePicker = false
                        },
                        onDismiss = { showScheduleDatePicker = false },
                    )
                }

                if (showScheduleTimePicker) {
                    // Without a scheduled date, the time list is built for the date of the
                    // earliest allowed moment, and the chosen time is saved against that same
                    // date.
                    val date = content.scheduledDate ?: vm.minScheduledDateTime().toLocalDate()
                    val dateLabel = vm.formatDateOption(date)
                    CartTimePickerSheet(
                        dateLabel = dateLabel,
                        times = vm.buildAvailableTimesForDate(date),
                        selectedTime = content.scheduledTime,
                        onTimeSelected = { time ->
                            vm.setScheduledDateTime(date, time)
                            showScheduleTimePicker = false
                        },
                        onDismiss = { showScheduleTimePicker = false },
                    )
                }

                // The sheet needs a profile plus either a pending selection or stored coordinates;
                // in any other case the else branch redirects to the profile.
                if (showDeliveryAddressSheet) {
                    val currentProfile = content.deliveryProfile
                    // && binds tighter than ||, so this reads: pending != null || (deliveryLat !=
                    // null && deliveryLng != null).
                    if (currentProfile != null && (pendingAddressSelection != null || currentProfile.deliveryLat != null && currentProfile.deliveryLng != null)) {
                        // requireNotNull runs only when pendingAddressSelection is null, and in
                        // that case the condition above has already ensured both coordinates are
                        // non-null. preserveExistingDetails is true when no new point was picked,
                        // or when the picked address equals the stored one, for example after
                        // re-confirming the same spot. Saving is blocked while an order is being
                        // placed or details are being saved.
                        DeliveryAddressBottomSheet(
                            delivery = ProfileBottomSheetState.DeliveryAddress(
                                profile = currentProfile,
                                address = pendingAddressSelection?.address ?: currentProfile.deliveryAddress,
                                lat = pendingAddressSelection?.lat ?: requireNotNull(currentProfile.deliveryLat),
                                lng = pendingAddressSelection?.lng ?: requireNotNull(currentProfile.deliveryLng),
                                preserveExistingDetails = pendingAddressSelection == null ||
                                    pendingAddressSelection.address == currentProfile.deliveryAddress,
                            ),
                            isSaving = content.isPlacingOrder || content.isSavingDeliveryDetails,
                            onSave = { apartment, entrance, floor, intercom, comment, deliveryType, onError ->
                                vm.saveDeliveryDetails(
                                    apartment = apartment,
                                    entrance = entrance,
                                    floor = floor,
                                    intercom = intercom,
                                    comment = comment,
                                    addressType = deliveryType,
                                    point = pendingAddressSelection,
                                ) { success, message ->
                                    if (success) {
                                        // The pending point is dropped only after a successful
                                        // save, so the next opening reads the coordinates now
                                        // stored in the profile.
                                        showDeliveryAddressSheet = false
                                        pendingAddressSelectionJson = null
                                    } else {
                                        // Keeps the sheet open and shows the view model's message,
                                        // or a generic one when the view model gives none.
                                        onError(message ?: "Не удалось сохранить адрес")
                                    }
                                }
                            },
                            onDismiss = {
                                showDeliveryAddressSheet = false
                                pendingAddressSelectionJson = null
                            },
                            validateRequiredFields = validateDeliveryDetails,
                            onEditAddress = { openDeliveryAddressPicker() },
                        )
                    } else {
                        // A LaunchedEffect runs the navigation once instead of on every
                        // recomposition, and resetting the flag stops the redirect from firing
                        // again on return.
                        LaunchedEffect(Unit) { onOpenProfile() ; showDeliveryAddressSheet = false }
                    }
                }
            }
        }
    }
}

/**
 * Stateless list of checkout sections. Each CheckoutSectionRow shows a one-line summary and
 * expands its body only when its CheckoutSection matches section.
 */
@Composable
fun CheckoutContent(
    content: FoodCustomerCartUiState.Content,
    asapEtaLabel: String,
    section: CheckoutSection?,
    onToggleSection: (CheckoutSection) -> Unit,
    onSelectMethod: (String) -> Unit,
    onToggleDoorDelivery: (Boolean) -> Unit,
    onRetryQuote: () -> Unit,
    onEditAddress: () -> Unit,
    onSetScheduled: (Boolean) -> Unit,
    onPickDate: () -> Unit,
    onPickTime: () -> Unit,
    onSelectPayment: (String) -> Unit,
    onOpenProfile: () -> Unit,
    onCommentChange: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
    ) {
        // The banner is added only when statusMessage is non-null and uses error-container
        // colours, so it appears above every section.
        content.statusMessage?.let { status ->
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                ) {
                    Text(
                        text = status,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Each section's value is a text summary shown while it is collapsed, built by the helper
        // functions at the end of this file.
        item {
            CheckoutSectionRow(
                title = "Получение",
                value = fulfillmentSummary(content),
                icon = Icons.Filled.LocalShipping,
                selected = section == CheckoutSection.Fulfillment,
                onClick = { onToggleSection(CheckoutSection.Fulfillment) },
            ) {
                FulfillmentSection(
                    content = content,
                    onSelectMethod = onSelectMethod,
                    onEditAddress = onEditAddress,
                    onToggleDoorDelivery = onToggleDoorDelivery,
                    onRetryQuote = onRetryQuote,
                )
            }
        }

        item {
            CheckoutSectionRow(
                title = "Время",
                value = scheduleSummary(content, asapEtaLabel),
                icon = Icons.Filled.AccessTime,
                selected = section == CheckoutSection.Schedule,
                onClick = { onToggleSection(CheckoutSection.Schedule) },
            ) {
                ScheduleSection(
                    content = content,
                    asapEtaLabel = asapEtaLabel,
                    onSetScheduled = onSetScheduled,
                    onPickDate = onPickDate,
                    onPickTime = onPickTime,
                )
            }
        }

        item {
            CheckoutSectionRow(
                title = "Оплата",
                value = paymentTitle(content.paymentMethod),
                icon = Icons.Filled.CreditCard,
                selected = section == CheckoutSection.Payment,
                onClick = { onToggleSection(CheckoutSection.Payment) },
            ) {
                PaymentSection(
                    content = content,
                    onSelectPayment = onSelectPayment,
                )
            }
        }

        // Null parts are skipped. With name and phone both null, the joined empty string is blank
        // and the placeholder is shown; a blank name alone is also replaced.
        item {
            CheckoutSectionRow(
                title = "Получатель",
                value = listOfNotNull(content.recipientName, content.recipientPhone)
                    .joinToString(" ")
                    .ifBlank { "Данные не заполнены" },
                icon = Icons.Filled.Person,
                selected = section == CheckoutSection.Recipient,
                onClick = { onToggleSection(CheckoutSection.Recipient) },
                summary = { RecipientSummaryLines(content.recipientName, content.recipientPhone) },
            ) {
                RecipientSection(
                    content = content,
                    onOpenProfile = onOpenProfile,
                )
            }
        }

        // A blank comment shows a placeholder in the summary, while the text field below still
        // holds the raw value.
        item {
            CheckoutSectionRow(
                title = "Комментарий",
                value = content.comment.ifBlank { "Не указан" },
                icon = Icons.AutoMirrored.Filled.ReceiptLong,
                selected = section == CheckoutSection.Comment,
                onClick = { onToggleSection(CheckoutSection.Comment) },
            ) {
                // The field is controlled by content.comment, so typed text appears only once the
                // view model's state reflects it. Its height is kept between 2 and 4 lines.
                OutlinedTextField(
                    value = content.comment,
                    onValueChange = onCommentChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { Text("Пожелания к заказу") },
                    shape = MaterialTheme.shapes.small,
                    minLines = 2,
                    maxLines = 4,
                )
            }
        }

        // The totals come last, and the trailing spacer keeps them clear of the bottom bar's edge.
        item { CheckoutTotalsSection(content = content, onRetryQuote = onRetryQuote) }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * The header row is always visible, and summary becomes the row's optional second line. The body
 * is composed inside AnimatedVisibility only while expanded and removed after the exit animation.
 */
@Composable
private fun CheckoutSectionRow(
    title: String,
    value: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    summary: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        FoodDisclosureRow(
            icon = icon,
            title = title,
            value = value,
            expanded = selected,
            onClick = onClick,
            value2 = summary,
        )
        AnimatedVisibility(visible = selected) {
            Column(Modifier.padding(bottom = 10.dp)) { content() }
        }
        FoodDivider()
    }
}

/**
 * Shows the total and the main action side by side; the text column takes all space left beside
 * the button.
 */
@Composable
fun CheckoutBottomBar(
    content: FoodCustomerCartUiState.Content,
    isLoggedIn: Boolean,
    onPlaceOrder: () -> Unit,
    onLoginRequired: () -> Unit,
) {
    FoodBottomBar {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // An unconfirmed delivery quote hides the total behind a dash, so a stale price is
                // never shown as final.
                val pending = content.isDelivery && !content.deliveryQuoteFresh
                Text(
                    text = if (pending) "Уточняем стоимость" else "Итого",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = if (pending) "—" else "${content.totalAmount} ₽",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(Modifier.width(12.dp))
            // enabled comes only from canPlaceOrder, so when it is false the login variant of the
            // button is disabled too. loading shows progress while an order is being placed.
            FoodPrimaryAction(
                text = if (isLoggedIn) "Оформить заказ" else "Войти для оформления",
                onClick = { if (isLoggedIn) onPlaceOrder() else onLoginRequired() },
                modifier = Modifier.widthIn(min = 140.dp, max = 210.dp),
                enabled = content.canPlaceOrder,
                loading = content.isPlacingOrder,
            )
        }
    }
}

/**
 * Lists goods after the coupon, an optional discount row, and at most one delivery row.
 */
@Composable
fun CheckoutTotalsSection(
    content: FoodCustomerCartUiState.Content,
    onRetryQuote: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp)) {
        Text(
            "Ваш заказ",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(4.dp))
        FoodCostRow("Товары", "${content.goodsAfterCouponAmount} ₽")

        // The discount row appears only for a positive discount and is shown with a minus sign in
        // the savings colour.
        if (content.couponDiscountAmount > 0) {
            FoodCostRow(
                label = "Скидка по промокоду",
                value = "−${content.couponDiscountAmount} ₽",
                color = FoodColors.savingsText,
            )
        }

        if (content.isDelivery) {
            // Branches are checked in order: unavailable delivery wins over a stale quote, and a
            // price is shown only when the quote is fresh and available.
            when {
                content.deliveryUnavailable -> {
                    FoodCostRow(
                        label = DELIVERY_ADDRESS_ROW_LABEL,
                        value = "Недоступна",
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(onClick = onRetryQuote) { Text("Повторить") }
                }
                !content.deliveryQuoteFresh -> {
                    FoodCostRow(
                        label = DELIVERY_ADDRESS_ROW_LABEL,
                        value = "Уточняем стоимость",
                    )
                    TextButton(onClick = onRetryQuote) { Text("Обновить") }
                }
                else -> {
                    val deliveryLabel = if (content.doorDeliverySelected) {
                        DELIVERY_DOOR_ROW_LABEL
                    } else {
                        DELIVERY_ADDRESS_ROW_LABEL
                    }
                    // A delivery amount of 0 or less is shown as free in the savings colour, while
                    // 150, for example, is shown as "150 ₽".
                    FoodCostRow(
                        label = deliveryLabel,
                        value = if (content.customerDeliveryAmount <= 0) {
                            "Бесплатно"
                        } else {
                            "${content.customerDeliveryAmount} ₽"
                        },
                        color = if (content.customerDeliveryAmount <= 0) FoodColors.savingsText else null,
                    )
                }
            }
        }
    }
}

/**
 * Any method other than "delivery" is summarised as pickup. The profile's address takes priority
 * over the cart's, and an empty short form shows the "no address" placeholder.
 */
private fun fulfillmentSummary(content: FoodCustomerCartUiState.Content): String {
    if (content.fulfillmentMethod != "delivery") return "Самовывоз"
    val profile = content.deliveryProfile
    val address = profile?.deliveryAddress ?: content.deliveryAddress.orEmpty()
    val short = shortDeliveryAddress(address)
    return listOf("Доставка", short.ifBlank { "адрес не указан" }).joinToString(" · ")
}

/**
 * A scheduled order missing either its date or its time asks the user to pick both. Otherwise the
 * result is a two-digit day and month, then a 24-hour time, separated by a dot.
 */
private fun scheduleSummary(content: FoodCustomerCartUiState.Content, asapEtaLabel: String): String {
    if (!content.isScheduled) return "Как можно скорее · ориентировочно $asapEtaLabel"
    val date = content.scheduledDate
    val time = content.scheduledTime
    return if (date != null && time != null) {
        LocalDateTime.of(date, time).format(DateTimeFormatter.ofPattern("dd.MM · HH:mm"))
    } else {
        "Выберите дату и время"
    }
}

/**
 * Maps the backend payment codes to labels; any unknown or empty code shows the "choose a payment
 * method" prompt.
 */
private fun paymentTitle(method: String): String = when (method) {
    "card_courier" -> "Картой курьеру"
    "cash_courier" -> "Наличными курьеру"
    "pay_on_pickup" -> "При получении"
    "online_transfer" -> "Онлайн-перевод"
    "wallet" -> "Списать кристаллы"
    else -> "Выберите способ оплаты"
}

/**
 * An HTTP 400 whose body mentions a closed storefront or an invalid storefront_id becomes a
 * "storefront closed" dialog whose negative button calls onFinish. Any other error becomes a
 * generic dialog with a retry button.
 */
internal fun mapCheckoutError(
    context: Context,
    error: Throwable,
    onRetry: () -> Unit,
    onFinish: () -> Unit,
): FoodMessageDialogState {
    if (error is FoodMobileApiHttpException) {
        // Lowercasing with Locale.ROOT makes the substring checks ignore case without
        // locale-specific rules such as the Turkish dotless i.
        val body = error.responseBody.lowercase(Locale.ROOT)
        if (error.code == 400 && (body.contains("storefront is closed") || body.contains("storefront_id is invalid"))) {
            return FoodMessageDialogState(
                title = "Витрина закрыта",
                message = "Сейчас эта витрина не принимает заказы.",
                positiveLabel = "Понятно",
                negativeLabel = "Вернуться в каталог",
                onNegative = onFinish,
            )
        }
    }
    return FoodMessageDialogState(
        title = "Не удалось оформить заказ",
        message = FoodCustomerErrorUi.message(context, error),
        positiveLabel = "Повторить",
        negativeLabel = "Закрыть",
        onPositive = onRetry,
    )
}

/**
 * DELIVERY_ADDRESS_ROW_LABEL also labels the unavailable and pending rows; the door label is used
 * only for a priced quote with door delivery selected.
 */
private const val DELIVERY_DOOR_ROW_LABEL = "Доставка до квартиры"
private const val DELIVERY_ADDRESS_ROW_LABEL = "Доставка до адреса"
