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
package com.selnenix.vl.courier.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierPointDetailDto
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierHeroHeader
import com.selnenix.vl.courier.components.CourierSectionCard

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
                courierSectionContent(state, onAddress, canInteract, conditions, onReopen, onTime, point)
            }
            // Courier-first mode adds a second card only on the delivery step.
            if (courierFirst && state.step == ExternalOrderStep.DELIVERY) {
                CourierSectionCard {
                    courierFirstSectionContent(conditions)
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
                ?.takeIf { state.step == ExternalOrderStep.COURIER && permitsPartnerPickup(conditions, it, state.serverNow) }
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
            surfaceContent(state, conditions, onPrimary)
        }
    }
    // The dialog is also gated on the step, so leaving DELIVERY hides it. The flag itself is not
    // reset, so the dialog returns if the flow comes back to DELIVERY with the flag still set.
    if (deliveryInfoOpen && state.step == ExternalOrderStep.DELIVERY) {
        AlertDialog(
            onDismissRequest = { deliveryInfoOpen = false },
            confirmButton = { deliveryInfoConfirmButton { deliveryInfoOpen = false } },
            title = { deliveryInfoTitle() },
            text = { deliveryInfoText(conditions) },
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
