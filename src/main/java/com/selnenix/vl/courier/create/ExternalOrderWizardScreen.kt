/*
 * Shows the external-order wizard and routes all of its actions to CourierCreateViewModel. It
 * draws nothing until the UI state holds both a wizard and point info. While it is on screen, a
 * restored network resumes the wizard in the view model; the callback is removed when it leaves.
 * Back steps back inside the wizard or leaves it, and a one-second loop ticks the view model.
 */
package com.selnenix.vl.courier.create

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.BalanceHistoryActivity
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.ui.LifecycleResumePause
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ExternalOrderWizardScreen(
    ui: CourierCreateUiState,
    vm: CourierCreateViewModel,
    onExit: () -> Unit,
) {
    // Returning early renders nothing and also skips every effect below, so no network callback
    // is registered.
    val wizard = ui.wizard ?: return
    val pointInfo = ui.pointInfo ?: return
    val context = LocalContext.current.applicationContext
    val coroutineScope = rememberCoroutineScope()
    // Keyed on vm and context, so a change of either removes the network callback before it is
    // registered again.
    DisposableEffect(vm, context) {
        registerNetworkCallback(context, coroutineScope, vm)
    }
    // Shared by the system back button and the wizard's own back action
    val onBack = { handleWizardBack(vm, onExit) }
    BackHandler(onBack = onBack)
    LifecycleResumePause(vm::onWizardResume, vm::onWizardPause)
    // Drives the wizard's countdowns once per second while the screen is shown
    LaunchedEffect(vm) {
        // The loop stops only when the effect is cancelled, because delay is cancellable; that
        // happens on leaving composition or when vm changes.
        while (true) {
            delay(1000)
            vm.onWizardTick()
        }
    }
    val onAddress = rememberCourierAddressPicker(ui, vm)
    val activityContext = LocalContext.current
    ExternalOrderWizardContent(
        point = pointInfo,
        state = wizard,
        onBack = onBack,
        onPrimary = { handleWizardPrimaryAction(wizard, vm) },
        onAddress = onAddress,
        onTime = vm::onPickScheduleClick,
        onProfile = vm::onWizardProfile,
        onConfirm = vm::onWizardConfirm,
        onProposedTime = vm::acceptExternalTime,
        onReopen = vm::onWizardOpenPartner,
        onDiscard = vm::onWizardDiscard,
        onRetry = vm::onWizardRetryCreation,
        onTermsChanged = vm::onWizardTerms,
        onDoorDeliveryChanged = vm::onWizardDeliveryToDoor,
        onTopUp = { openBalanceHistory(activityContext) },
    )
    // The time sheet is opened by the view model's schedule click on external points.
    if (ui.showTimePicker) {
        ExternalPickupTimeSheet(
            state = wizard,
            onApply = vm::onExternalTimeSelected,
            onDismiss = vm::onTimePickerDismiss,
            onRefresh = vm::onRefreshExternalTimes,
        )
    }
}

/*
 * Connects the order wizard to the network state and to the view model. A disposable effect
 * registers a default-network callback and shares offline, active and last-recovery state with it,
 * then unregisters it on dispose. The back and primary wizard actions are turned into view model
 * calls based on the wizard state. A separate helper opens the balance history screen.
 */


// Helpers that register a network callback for the order wizard,
// route the wizard's back and primary actions to the view model, and open the balance history screen.

@SuppressLint("MissingPermission")
private fun DisposableEffectScope.registerNetworkCallback(
    context: Context,
    scope: CoroutineScope,
    model: CourierCreateViewModel,
): DisposableEffectResult {
    // Подписываемся на смену default network. Если callback не
    // зарегистрировался, при dispose он и не снимается.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val initialCapabilities = cm?.getNetworkCapabilities(cm.activeNetwork)
    // The wizard starts offline unless the active network reports VALIDATED. A missing manager, no
    // active network or null capabilities all count as offline.
    val wasOffline = AtomicBoolean(initialCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) != true)
    val active = AtomicBoolean(true)
    // Zero means no recovery time has been recorded yet. This value and the two flags above are
    // the only state shared with the callback.
    val lastRecoveryAt = AtomicLong(0L)
    val callback = NetworkRestoreCallback(
        wasOffline,
        active,
        lastRecoveryAt,
        scope,
        model,
    )
    val networkCallbackRegistered = runCatching {
        cm?.registerDefaultNetworkCallback(callback)
        cm != null
    }.getOrDefault(false)
    return onDispose {
        // The flag is cleared first, so it reads inactive even when unregistering is skipped or
        // throws.
        active.set(false)
        if (networkCallbackRegistered) runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}

// Если модель не обработала «назад» внутри мастера, уходим с экрана.
private fun handleWizardBack(model: CourierCreateViewModel, fallbackBack: () -> Unit) {
    if (!model.onWizardBack()) fallbackBack()
}

private fun handleWizardPrimaryAction(state: ExternalOrderWizardState, model: CourierCreateViewModel) {
    // Основное действие зависит от шага мастера; при неясном результате
    // создания заказа сначала выполняется восстановление.
    when {
        // Recovery takes priority over every step. For example, on the DELIVERY step with
        // creationUncertain set, onWizardRecover runs instead of onWizardContinue.
        state.creationUncertain -> model.onWizardRecover()
        state.step == ExternalOrderStep.DELIVERY -> model.onWizardContinue()
        state.step == ExternalOrderStep.RESTAURANT -> model.onWizardRestaurantConfirmed()
        else -> model.onWizardCall()
    }
}

internal fun openBalanceHistory(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an Activity.
    context.startActivity(Intent(context, BalanceHistoryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/*
 * Renders a three-step external order flow (delivery check, restaurant, courier) as a Compose
 * screen. The screen is driven entirely by an ExternalOrderWizardState and by callbacks that the
 * caller supplies. The composable reads the state and, by step and by whether the conditions put
 * the courier first, picks the title, hint, price block and checkboxes. Every user action goes out
 * through the on-callbacks, and the screen never changes the state itself. Only two flags live
 * locally: whether the delivery-terms dialog is open and whether the discard confirmation is open.
 * The helper composables for the section card and the bottom bar get the same state and
 * conditions, so the body and the bar render from one snapshot.
 */


// Builds the wizard content for an external order and its dialogs.
@Composable
fun ExternalOrderWizardContent(
    point: CourierPointDetailDto, state: ExternalOrderWizardState,
    onBack: () -> Unit, onPrimary: () -> Unit, onAddress: () -> Unit,
    onTime: () -> Unit, onProfile: () -> Unit, onConfirm: (Boolean) -> Unit,
    onProposedTime: () -> Unit, onReopen: () -> Unit, onDiscard: () -> Unit,
    onRetry: () -> Unit = {},
    onTermsChanged: (Boolean) -> Unit = {},
    onDoorDeliveryChanged: (Boolean) -> Unit = {},
    onTopUp: () -> Unit = {},
) {
    // This flag is remembered across recompositions and set only by the "условиями доставки" link
    // in the terms text. The delivery info dialog clears it on dismiss or confirm.
    var deliveryInfoOpen by remember { mutableStateOf(false) }
    // This flag is set by the discard button at the end of the scroll column. onDiscard is handed
    // only to the dialog's confirm slot, so discarding always passes through the confirmation
    // dialog.
    var discardDialogOpen by remember { mutableStateOf(false) }
    // While an order is being created, or its outcome is uncertain, this flag turns most controls
    // off. The profile and retry buttons check only !state.busy, so the retry path stays reachable
    // when creation is uncertain.
    val canInteract = !state.creating && !state.creationUncertain
    // Conditions already held in state win. Otherwise they are derived from the point, so titles,
    // timezone and copy always have a value, even before the state carries conditions.
    val conditions = state.conditions ?: externalOrderConditions(point)
    val courierFirst = conditions.courierFirst
    // In courier-first mode the title is the conditions title on every step. Otherwise the step
    // picks it: on RESTAURANT, a conditions title of X gives "Закажите в X".
    val title = conditions.title.takeIf { courierFirst } ?: when (state.step) {
        ExternalOrderStep.DELIVERY -> if (conditions.courierFirst) "Вызовите курьера" else "Проверьте доставку"
        ExternalOrderStep.RESTAURANT -> "Закажите в ${conditions.title}"
        ExternalOrderStep.COURIER -> "Вызовите курьера"
    }
    // The hint is computed for every step but shown only when the flow is not courier-first.
    val hint = when (state.step) {
        ExternalOrderStep.DELIVERY -> "Убедимся, что курьер сможет доставить заказ по вашему адресу"
        ExternalOrderStep.RESTAURANT -> "Оформите самовывоз на сайте ресторана, затем вернитесь в КУПОЛ"
        ExternalOrderStep.COURIER -> if (conditions.courierFirst) "Проверьте время забора и стоимость доставки"
            else "Проверьте время готовности заказа и стоимость доставки"
    }
    Column(
        Modifier.fillMaxSize().background(CourierColors.screenBackground).imePadding()
    ) {
        CourierHeroHeader(title, onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The step counter and progress bar appear only in the restaurant-inclusive flow.
            // Courier-first mode hides them along with the hint.
            if (!courierFirst) {
                Text(
                    "Шаг ${state.step.number} из 3",
                    style = MaterialTheme.typography.labelLarge,
                    color = CourierColors.info,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each segment up to and including the current step number is highlighted.
                    // With step.number 2, segments 1 and 2 get the info colour and segment 3 the
                    // low tonal surface.
                    for (step in 1..3) {
                        Box(
                            Modifier
                                .weight(1f)
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(if (step <= state.step.number) CourierColors.info else CourierColors.tonalSurfaceLow),
                        )
                    }
                }
            }
            if (!courierFirst) Text(hint, style = MaterialTheme.typography.bodyMedium, color = CourierColors.textSecondary)
            // This card is shown on every step and in both modes. The helper gets canInteract, so
            // its address, time and reopen actions follow the same creation lock as the rest of
            // the screen.
            CourierSectionCard {
                courierSectionCardContent(state, onAddress, onReopen, onTime, conditions, canInteract, point)
            }
            // Courier-first mode adds a second card only on the delivery step.
            if (courierFirst && state.step == ExternalOrderStep.DELIVERY) {
                CourierSectionCard {
                    CourierSectionContent(conditions)
                }
            }
            val deliveryStep = state.step == ExternalOrderStep.DELIVERY
            if (deliveryStep) {
                // A schedule that is not marked current is dropped here. That hides the door
                // option, the price rows, the surcharge line and the wallet warning together until
                // a fresh schedule arrives.
                val schedule = state.priceSchedule?.takeIf { state.priceScheduleIsCurrent }
                val doorDelivery = schedule?.doorDelivery
                // The null-safe comparison treats a missing schedule or missing door info as not
                // available, so the door block only appears when a current schedule says so.
                if (doorDelivery?.available == true) {
                    val surchargeTokens = doorDelivery.surchargeTokens
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Door delivery can be toggled only when nothing is busy, creation is not
                        // in progress and the door address is ready. Otherwise the hint and
                        // address button below stay visible to explain why.
                        Checkbox(
                            checked = state.deliveryToDoor,
                            onCheckedChange = onDoorDeliveryChanged,
                            enabled = canInteract && !state.busy && state.doorAddressReady,
                            modifier = Modifier.testTag("external-door-delivery"),
                        )
                        Column {
                            Text("Доставка до квартиры", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                            // The surcharge is mentioned only when it is positive. A surcharge of
                            // 0 gives the plain sentence without "Доплата".
                            Text(
                                if (surchargeTokens > 0) {
                                    "Курьер доставит заказ до двери вашей квартиры. Доплата $surchargeTokens 💎"
                                } else "Курьер доставит заказ до двери вашей квартиры",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // If the door address is incomplete, this shows a notice built from
                    // state.doorAddress and a button that reuses onAddress, so the user can fill
                    // in the address from here.
                    if (!state.doorAddressReady) {
                        val addressMissing = doorAddressMissingNotice(state.doorAddress)
                        Text(
                            addressMissing,
                            modifier = Modifier.testTag("external-door-address-hint"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = onAddress, enabled = canInteract) {
                            doorAddressButtonLabel()
                        }
                    }
                }
                // The heading and the caption below always show on the delivery step. Without a
                // current schedule they are the only price text, with no rows.
                Text("Стоимость доставки", style = MaterialTheme.typography.bodyMedium)
                schedule?.let { priceSchedule ->
                    Column(
                        Modifier.testTag("external-price-schedule"),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        priceSchedule.intervals.forEach { interval ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Each interval label is formatted with the schedule's own
                                // timezone and server time, not the device clock, so the wording
                                // stays consistent with the server's view of time.
                                Text(
                                    wizardPriceIntervalLabel(interval, priceSchedule.timezone, priceSchedule.serverNow),
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Text(
                                    "${interval.price} 💎",
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                    }
                    // The inclusion line appears only when the user chose door delivery and the
                    // schedule reports a positive applied surcharge. Choosing the door with an
                    // applied amount of 0 adds no line.
                    val appliedSurcharge = priceSchedule.doorDelivery.appliedSurcharge
                    if (state.deliveryToDoor && appliedSurcharge > 0) {
                        Text(
                            "В том числе доставка до квартиры: +$appliedSurcharge 💎",
                            modifier = Modifier.testTag("external-door-surcharge"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "Стоимость зависит от времени забора заказа. Окончательную цену покажем перед вызовом курьера",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The wallet warning follows the current schedule's wallet status. Its action is
                // disabled while busy or locked by creation.
                schedule?.let {
                    ExternalWalletWarning(
                        it.walletStatus,
                        onTopUp,
                        canInteract && !state.busy,
                    )
                }
            }
            if (state.step == ExternalOrderStep.COURIER) {
                Text("Стоимость доставки", style = MaterialTheme.typography.bodyMedium)
                // A price is shown only if the check is current. A stale or missing price falls
                // back to "Уточняем стоимость".
                val price = state.price?.takeIf { state.checkIsCurrent }
                val baseDeliveryPrice = state.baseDeliveryPrice
                val doorDeliverySurcharge = state.doorDeliverySurcharge
                // The breakdown needs a shown price, a positive surcharge and a base price. For
                // example, a base of 120 and a surcharge of 30 give the rows "120 💎" and "+30 💎"
                // above the headline price taken from state.price.
                if (price != null && doorDeliverySurcharge > 0 && baseDeliveryPrice != null) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("Доставка", style = MaterialTheme.typography.bodyMedium)
                        Text("$baseDeliveryPrice 💎", style = MaterialTheme.typography.bodyMedium)
                    }
                    Row(
                        Modifier.fillMaxWidth().testTag("external-door-surcharge"),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("До квартиры", style = MaterialTheme.typography.bodyMedium)
                        Text("+$doorDeliverySurcharge 💎", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Text(price?.let { "$it 💎" } ?: "Уточняем стоимость",
                    Modifier.testTag("external-delivery-price"),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold)
                // On the courier step the need to top up is held in state.walletNeedsTopUp, not in
                // a schedule. So the warning is built from a default ExternalWalletStatus and a
                // trailing true flag.
                if (state.walletNeedsTopUp) {
                    ExternalWalletWarning(
                        ExternalWalletStatus(),
                        onTopUp,
                        canInteract && !state.busy,
                        true,
                    )
                }
            }
            // The calculation spinner replaces the notice only when busy for a reason other than
            // creation. While creating, the notice line is shown instead, if there is one.
            if (state.busy && !state.creating) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Text(
                        "Рассчитываем доставку…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else state.notice?.let {
                Text(it, Modifier.testTag("external-status"), style = MaterialTheme.typography.bodyMedium)
            }
            if (deliveryStep) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Terms can be toggled only once the state holds real conditions. The fallback
                    // derived from the point at the top is not enough to enable this checkbox.
                    Checkbox(
                        checked = state.termsAccepted,
                        onCheckedChange = onTermsChanged,
                        enabled = canInteract && state.conditions != null,
                    )
                    val termsText = buildAnnotatedString {
                        append("Я ознакомился и согласен с ")
                        // The listener is remembered so the link keeps one instance across
                        // recompositions. It writes the delegated deliveryInfoOpen flag, which
                        // opens the dialog further down.
                        val openDeliveryInfo = remember {
                            LinkInteractionListener {
                                deliveryInfoOpen = true
                            }
                        }
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "terms",
                                styles = TextLinkStyles(SpanStyle(color = CourierColors.info)),
                                linkInteractionListener = openDeliveryInfo,
                            ),
                        ) { append("условиями доставки") }
                    }
                    Text(
                        termsText,
                        Modifier.testTag("external-delivery-consent"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // This prompt appears only when continuing is blocked and the terms are unaccepted
                // while the schedule is current and nothing is loading. It therefore stays hidden
                // during recalculation or while a stale price is shown.
                if (!state.canContinue && !state.busy && state.priceScheduleIsCurrent && !state.termsAccepted) {
                    Text(
                        "Для продолжения примите условия доставки",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            if (state.profileRequired) TextButton(onClick = onProfile, enabled = !state.busy) {
                profileButtonLabel()
            }
            // Retry is offered only for an uncertain creation that the state marks as retryable.
            // It is gated by busy alone, not by canInteract.
            if (state.creationUncertain && state.retryAvailable) {
                TextButton(onClick = onRetry, enabled = !state.busy) { retryButtonLabel() }
            }
            // A proposed time survives only on the courier step, and only if permitsPartnerPickup
            // accepts it for these conditions at the server's current time. Otherwise the label
            // and button are omitted.
            val proposedTime = state.proposedTime
                ?.takeIf { state.step == ExternalOrderStep.COURIER && conditions.permitsPartnerPickup(it, state.serverNow) }
            if (proposedTime != null) {
                WizardLabel("Ближайший доступный забор", wizardTimeLabel(proposedTime, conditions.timezone))
                OutlinedButton(onClick = onProposedTime, enabled = canInteract && !state.busy) { proposedTimeButtonLabel() }
            }
            // The confirmation block is hidden while creation is uncertain. The checkbox also
            // requires a current check and accepted terms, so it cannot be ticked against a stale
            // price.
            if (state.step == ExternalOrderStep.COURIER && !state.creationUncertain) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = state.customerConfirmed,
                        onCheckedChange = onConfirm,
                        enabled = canInteract && !state.busy && state.checkIsCurrent && state.termsAccepted,
                    )
                    Text(
                        if (conditions.courierFirst) "Подтверждаю время забора и стоимость доставки"
                        else "Я оформил заказ в ресторане и согласен с указанным временем забора курьером",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                if (conditions.courierFirst) Text(
                    "Доставка оплачивается через КУПОЛ. Блюда оплачиваются отдельно в приложении ресторана.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The message checks for a stale check first, then picks wording by mode. A
                // current check without confirmation yields the "Подтвердите…" text that fits the
                // flow.
                if (!state.canCall && !state.busy) Text(
                    if (!state.checkIsCurrent) "Для вызова нужны доступное время и стоимость доставки"
                    else if (conditions.courierFirst) "Подтвердите время забора и стоимость доставки"
                    else "Подтвердите время готовности и стоимость доставки",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This button only opens the confirmation dialog. It is disabled while creation is
            // running or uncertain.
            TextButton(onClick = { discardDialogOpen = true }, enabled = canInteract) { discardButtonLabel() }
        }
        // The bottom bar sits outside the scrolling column, so the primary action stays visible.
        // The imePadding on the outer column keeps it above the keyboard.
        Surface(color = CourierColors.screenBackground, shadowElevation = 4.dp) {
            PrimaryActionContent(state, conditions, onPrimary)
        }
    }
    // The dialog is also gated on the step, so leaving DELIVERY hides it. The flag itself is not
    // reset, so the dialog returns if the flow comes back to DELIVERY with the flag still set.
    if (deliveryInfoOpen && state.step == ExternalOrderStep.DELIVERY) {
        AlertDialog(
            onDismissRequest = { deliveryInfoOpen = false },
            confirmButton = { deliveryInfoConfirmButton { deliveryInfoOpen = false } },
            title = { deliveryInfoTitle() },
            text = { ConditionsDialogText(conditions) },
        )
    }
    // Both the confirm and dismiss slots get a lambda that clears the flag. onDiscard is passed
    // separately to the confirm slot.
    if (discardDialogOpen) AlertDialog(
        onDismissRequest = { discardDialogOpen = false },
        confirmButton = { discardDialogConfirm(onDiscard) { discardDialogOpen = false } },
        dismissButton = { discardDialogDismiss { discardDialogOpen = false } },
        title = { discardDialogTitle() }, text = { discardDialogText() })
}

/*
 * Renders the body of the courier card inside a Compose column: a header row with the point's
 * image and title, then a block chosen by the wizard's current step. The code only reads
 * ExternalOrderWizardState and ExternalOrderConditions and reports taps through the three
 * callbacks, so any change of step happens outside it. Each button combines the caller's enabled
 * flag with its own checks: the restaurant and courier buttons also stay off while state.busy is
 * true, and the courier button waits for serverNow.
 */


// Content of the courier section card: the pickup point header and the section of the current wizard step.
@Composable
internal fun ColumnScope.courierSectionCardContent(
        state: ExternalOrderWizardState,
        onDeliveryClick: () -> Unit,
        onRestaurantClick: () -> Unit,
        onCourierClick: () -> Unit,
        conditions: ExternalOrderConditions,
        enabled: Boolean,
        dto: CourierPointDetailDto,
) {
  Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // The URL goes through NewsApi.resolveMediaUrl, and the courier tile drawable is used both
    // while loading and on error, so the 48 dp slot always shows an image.
    AsyncImage(
            model = NewsApi.resolveMediaUrl(dto.imageUrl),
            contentDescription = null,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
            placeholder = painterResource(R.drawable.ic_tile_courier),
            error = painterResource(R.drawable.ic_tile_courier),
            contentScale = ContentScale.Crop,
    )
    // weight(1f) gives the text column all the row width left after the 48 dp image and the 12 dp
    // gap.
    Column(modifier = Modifier.weight(1f)) {
      Text(conditions.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      // The address and hours appear in the header only in the courier-first flow; otherwise the
      // address is shown in the restaurant step instead.
      if (conditions.courierFirst) {
        Text(conditions.address, style = MaterialTheme.typography.bodySmall)
        // When workingHoursShort is null, the hours line is left out entirely rather than shown
        // empty.
        dto.workingHoursShort?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
      }
    }
  }
  Spacer(Modifier.height(16.dp))
  when (state.step) {
    ExternalOrderStep.DELIVERY -> {
      // If the address text is blank, a prompt to confirm the address on the map is shown in its
      // place.
      WizardLabel(
              "Доставим по адресу",
              state.address.text.ifBlank { "Подтвердите адрес на карте" },
      )
      TextButton(onClick = onDeliveryClick, enabled = enabled) { AddressButtonText(state) }
    }
    ExternalOrderStep.RESTAURANT -> {
      WizardLabel("Адрес самовывоза", conditions.address)
      Spacer(Modifier.height(12.dp))
      WizardLabel("Рекомендуемая готовность", "${conditions.preparationMinutes} минут")
      Spacer(Modifier.height(12.dp))
      Text(
              "Выберите самовывоз, нужный филиал и оплатите заказ на сайте ресторана",
              style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(Modifier.height(12.dp))
      // The button is also disabled while state.busy is true, so it cannot be tapped during an
      // operation that is in progress.
      OutlinedButton(
              onClick = onRestaurantClick,
              modifier = Modifier.fillMaxWidth(),
              enabled = enabled && !state.busy,
      ) { OutlinedPartnerButtonText(conditions) }
      // The hint stays visible until state.browserOpened becomes true, and that flag is never set
      // here.
      if (!state.browserOpened) {
        Text(
                "Сначала откройте сайт ресторана, затем подтвердите оформление заказа",
                style = MaterialTheme.typography.bodySmall,
        )
      }
    }
    ExternalOrderStep.COURIER -> {
      // The step counter is shown only in the courier-first flow.
      if (conditions.courierFirst) {
        Text("Шаг 1 из 3", style = MaterialTheme.typography.labelLarge)
      }
      // The question depends on the order: courier-first asks when the courier should reach the
      // restaurant, otherwise it asks when the restaurant will have the order ready.
      Text(
              if (conditions.courierFirst) {
                "К какому времени курьеру приехать в ресторан?"
              } else {
                "К какому времени ресторан приготовит ваш заказ?"
              },
              style = MaterialTheme.typography.titleMedium,
      )
      Text(
              externalTodayLabel(state.serverNow, conditions.timezone),
              style = MaterialTheme.typography.bodyMedium,
      )
      Spacer(Modifier.height(12.dp))
      // The value falls back in order: displayedPickupAt formatted in the point's timezone, then a
      // waiting text while busy, then a prompt to choose a time.
      WizardLabel(
              "Время забора курьером",
              state.displayedPickupAt?.let { wizardTimeLabel(it, conditions.timezone) }
                      ?: if (state.busy) "Уточняем время…" else "Выберите доступное время",
      )
      // The button needs a non-null serverNow as well as enabled and not busy, so a time can only
      // be picked once the server time is known.
      TextButton(
              onClick = onCourierClick,
              enabled = enabled && !state.busy && state.serverNow != null,
      ) { CourierTimeButtonText(conditions) }
      // The address is shown as is, even when blank, with no map prompt like the delivery step
      // uses.
      WizardLabel("Доставить по адресу", state.address.text)
    }
  }
}

@Composable
private fun AddressButtonText(state: ExternalOrderWizardState) {
    // The label depends only on whether the address is already confirmed, so it changes after the
    // user has confirmed once.
    Text(if (state.address.isConfirmed) "Изменить или подтвердить адрес" else "Выбрать адрес")
}

@Composable
private fun OutlinedPartnerButtonText(conditions: ExternalOrderConditions) {
    Text(conditions.partnerButtonText, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
}

@Composable
private fun CourierTimeButtonText(conditions: ExternalOrderConditions) {
    // The time label appears only when the courier is ordered first; "МСК" is shown only for
    // exactly "Europe/Moscow", and any other timezone, null included, gets "местное".
    Text(if (conditions.courierFirst) "Выбрать время (${if (conditions.timezone == "Europe/Moscow") "МСК" else "местное"})" else "Указать время готовности")
}

@Composable
private fun CourierSectionContent(conditions: ExternalOrderConditions) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Всё просто, как 1, 2, 3!", style = MaterialTheme.typography.titleSmall)
        SmartOrderStep(1, "Вызовите курьера", "Оформите доставку через КУПОЛ.")
        SmartOrderStep(2, "Закажите любимые блюда", "Мы подскажем подходящий момент.")
        // The third step appears only when the conditions require an order number, so the list may
        // stop at two steps.
        if (conditions.requiresOrderNumber) SmartOrderStep(3, "Передайте номер заказа", "Курьер заберёт заказ и привезёт домой.")
    }
}

/**
 * The clicked link is ignored, and any address link just sets the flag to true.
 */
private fun MutableState<Boolean>.onAddressLinkClick(link: LinkAnnotation) { value = true }

/**
 * Sets the flag to true and never back to false.
 */
private fun MutableState<Boolean>.markAddressEdited() { value = true }

@Composable
private fun PrimaryActionContent(state: ExternalOrderWizardState, conditions: ExternalOrderConditions, onCreate: () -> Unit) {
    // Navigation-bar padding keeps the button above the system navigation bar.
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
        // Order matters: an uncertain creation overrides every step label. The else branch covers
        // COURIER, where a price of 120 with a current check gives "Вызвать курьера · 120 💎", and
        // a missing or stale price gives no suffix.
        CourierPrimaryButton(text = when {
            state.creationUncertain -> "Проверить результат вызова"
            state.step == ExternalOrderStep.DELIVERY -> if (conditions.courierFirst) "Вызвать курьера" else "Продолжить"
            state.step == ExternalOrderStep.RESTAURANT -> "Я оформил заказ"
            else -> "Вызвать курьера${state.price?.takeIf { state.checkIsCurrent }?.let { " · $it 💎" }.orEmpty()}"
        }, onClick = onCreate, loading = state.creating, enabled = !state.busy && state.completedRequestId == null && (state.creationUncertain || when (state.step) {
            // The button is enabled only when the state is not busy and no request is completed,
            // and then either the result is uncertain or this step's own readiness flag holds.
            ExternalOrderStep.DELIVERY -> state.canContinue
            ExternalOrderStep.RESTAURANT -> state.browserOpened && state.termsAccepted
            ExternalOrderStep.COURIER -> state.canCall
        }), modifier = Modifier.testTag("external-primary-action"))
    }
}

/*
 * Private Compose pieces for the wizard's dialogs and read-only fields. Each dialog is driven by a
 * MutableState<Boolean> that the caller owns and passes in, and every dismiss, close, cancel and
 * confirm path here sets that flag to false, so the flag alone decides whether a dialog stays
 * visible.
 */


// Dialog parts used by ExternalOrderWizardContent: the conditions dialog and the confirmation dialog.

private fun dismissConditionsDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ConditionsDialogText(conditions: ExternalOrderConditions) {
    // The vertical scroll lets long conditions text stay readable inside a dialog of limited
    // height.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(conditions.text)
    }
}

@Composable
private fun ConditionsDialogCloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false }) {
        Text("Закрыть")
    }
}

private fun dismissConfirmDialog(state: MutableState<Boolean>) {
    state.value = false
}

@Composable
private fun ConfirmDialogConfirmButton(function: () -> Unit, state: MutableState<Boolean>) {
    // The flag is cleared before the action runs, so the dialog is already closed if the action
    // throws.
    TextButton(onClick = {
        state.value = false
        function()
    }) { Text("Удалить") }
}

@Composable
private fun ConfirmDialogCancelButton(state: MutableState<Boolean>) {
    TextButton(onClick = { state.value = false }) {
        Text("Отмена")
    }
}

@Composable
private fun WizardLabel(label: String, value: String) {
    Text(
        label,
        style = MaterialTheme.typography.labelMedium,
        color = CourierColors.textSecondary
    )
    // Both Texts are emitted into the caller's layout, so label and value stack with this 4dp gap
    // only when the caller is a Column.
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        value,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.SemiBold
    )
}

/*
 * Provides two small helpers: a composable row that shows a numbered step, and a function that
 * formats a readiness time. The row draws a round badge holding the number, next to a bold title
 * and a subtitle in the secondary text colour. The time function converts an ISO instant to the
 * given zone and shows day, month and clock time.
 */


@Composable
private fun SmartOrderStep(number: Int, title: String, subtitle: String) {
    // Top alignment keeps the badge level with the title when the subtitle wraps to several lines.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(24.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            Text(number.toString(), color = MaterialTheme.colorScheme.onPrimaryContainer, style = MaterialTheme.typography.labelMedium)
        }
        Column {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(subtitle, color = CourierColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Falls back to the Moscow zone for an unknown timezone and to a prompt text for an unparsable time.
fun wizardTimeLabel(iso: String, timezone: String?): String =
    runCatching {
        // A null or unknown zone id makes ZoneId.of throw, so this inner fallback keeps the outer
        // default for parse failures only.
        val zone = runCatching { ZoneId.of(timezone.orEmpty()) }.getOrElse { ZoneId.of("Europe/Moscow") }
        // Instant.parse needs an instant in UTC form; 09:30 UTC shown for Moscow (UTC+3) renders
        // as "dd.MM · 12:30".
        Instant.parse(iso).atZone(zone).format(DateTimeFormatter.ofPattern("dd.MM · HH:mm"))
    }.getOrDefault("Укажите время готовности")

// Labels and dialog buttons of ExternalOrderWizardContent.

@Composable
private fun doorAddressButtonLabel() { Text("Указать адрес в профиле") }

@Composable
private fun profileButtonLabel() { Text("Заполнить или подтвердить профиль") }

@Composable
private fun retryButtonLabel() { Text("Повторить вызов с прежними условиями") }

@Composable
private fun proposedTimeButtonLabel() { Text("Выбрать это время") }

@Composable
private fun discardButtonLabel() { Text("Отказаться и начать заново") }

@Composable
private fun deliveryInfoTitle() { Text("Условия доставки") }

@Composable
private fun deliveryInfoConfirmButton(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Понятно") }
}

@Composable
private fun discardDialogTitle() { Text("Отказаться от оформления?") }

@Composable
private fun discardDialogText() {
    Text("Сохранённые шаги будут удалены. Заказ на сайте ресторана этим действием не отменяется")
}

// The dialog closes before the discard runs.
@Composable
private fun discardDialogConfirm(onDiscard: () -> Unit, onClose: () -> Unit) {
    TextButton(onClick = {
        onClose()
        onDiscard()
    }) { Text("Начать заново") }
}

@Composable
private fun discardDialogDismiss(onClose: () -> Unit) {
    TextButton(onClick = onClose) { Text("Продолжить оформление") }
}
