/*
 * Shows one courier request of the seller as a scrolling column of cards built from viewModel.ui.
 * The live track comes from a StateFlow collected here. Events go to a snackbar collector, and the
 * confirm-cash, share and close-share callbacks are remembered action objects bound to the view
 * model. Local state holds only whether the schedule sheet is open and the text of the cash
 * dispute dialog. The share sheet is shown whenever the view model holds a share link.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.food_seller.deliveries.FoodSellerDeliveryDetailViewModel
import com.selnenix.vl.food_seller.deliveries.SectionRow
import com.selnenix.vl.food_seller.share.DeliveryShareSheet
import com.selnenix.vl.food_seller.storefront.components.SectionCard
import com.selnenix.vl.food_seller.storefront.components.StorefrontColors
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar

/**
 * One courier request of the seller: status, live map preview, route and recipient, courier, the
 * customer's payment (confirm or dispute cash), tracking link for the customer, and the actions
 * the status allows (chat, change time, open the order).
 */
@Composable
fun FoodSellerDeliveryDetailScreen(
    viewModel: FoodSellerDeliveryDetailViewModel,
    onBack: () -> Unit,
    onStorefrontChat: () -> Unit,
    onDialCourier: (String) -> Unit,
    onDialRecipient: (String) -> Unit,
    onOpenOrder: () -> Unit,
    onOpenTrack: () -> Unit,
) {
    // ui is read on every recomposition. The track is a separate stream, so the map can update
    // without rebuilding the ui model.
    val ui = viewModel.ui
    val track by viewModel.track.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var showSchedule by remember { mutableStateOf(false) }
    // Null hides the dispute dialog. An empty string opens it with an empty comment.
    var disputeComment by remember { mutableStateOf<String?>(null) }
    // Every event from the view model is handed to a SnackbarMessageCollector bound to this
    // screen's snackbar host.
    LaunchedEffect(viewModel) { viewModel.events.collect(SnackbarMessageCollector(snackbar)) }

    StorefrontTheme {
        // Zero content insets mean the Scaffold adds no system bar padding of its own. The padding
        // applied below comes only from its slots.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            containerColor = StorefrontColors.screenBackground,
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                KupolTopBar(
                    title = "Доставка ${ui.deliveryPublicCode}",
                    subtitle = ui.storefrontTitle.ifBlank { ui.orgName },
                    onBack = onBack,
                )
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SectionCard {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            DeliveryStatusPill(ui.statusLabel, ui.statusKind)
                            Text(ui.sourceLabel, color = StorefrontColors.textSecondary, fontSize = 13.sp)
                        }
                        Text(ui.primaryTime, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                        Text(ui.metaText, color = StorefrontColors.textSecondary, fontSize = 12.sp)
                        if (ui.containsEnergyDrinks18Plus) Text("В заказе энергетики 18+: курьер проверит документ", color = StorefrontColors.error, fontSize = 13.sp)
                    }
                    // The track button is shown whenever showMap is set. The preview and its
                    // status text appear only after the track flow has emitted a value.
                    if (ui.showMap) {
                        track?.let {
                            DeliveryTrackMap(it.payloadJson, showOverlay = true, modifier = Modifier.fillMaxWidth().height(180.dp), onOverlayClick = onOpenTrack)
                            Text(it.statusText, color = StorefrontColors.textSecondary, fontSize = 13.sp)
                        }
                        OutlinedButton(onClick = onOpenTrack, modifier = Modifier.fillMaxWidth()) { Text("Карта доставки") }
                    }
                    // listOfNotNull drops optional rows whose value is null, so a missing
                    // recipient, payer or comment leaves no empty line.
                    InfoSectionCard(
                        listOfNotNull(
                            SectionRow("Откуда", ui.pickupValue),
                            SectionRow("Куда", ui.destinationValue),
                            ui.recipientName?.let { SectionRow("Получатель", it) },
                            ui.payerValue?.let { SectionRow("Плательщик", it) },
                            SectionRow("Стоимость", ui.tokensValue),
                            SectionRow("Время доставки", ui.scheduleValue),
                            SectionRow("Доставить до", ui.deadlineValue),
                            ui.comment?.let { SectionRow("Комментарий", it) },
                        ),
                    )
                    ui.customerPhone?.let { phone ->
                        OutlinedButton(onClick = { onDialRecipient(phone) }, modifier = Modifier.fillMaxWidth()) { Text("Позвонить получателю") }
                    }
                    // The courier card and call button appear only when some courier detail is
                    // known.
                    if (ui.courier.hasAny) {
                        InfoSectionCard(
                            listOfNotNull(
                                ui.courier.name?.let { SectionRow("Курьер", it) },
                                ui.courier.typeLabel?.let { SectionRow("Транспорт", it) },
                                ui.courier.bicycleModel?.let { SectionRow("Велосипед", it) },
                                if (ui.courier.showCar) {
                                    // Only the car parts that are present are joined with spaces.
                                    // A brand and plate with no model give "brand plate".
                                    SectionRow("Автомобиль", listOfNotNull(ui.courier.carBrand, ui.courier.carModel, ui.courier.carPlate).joinToString(" "))
                                } else {
                                    null
                                },
                            ),
                        )
                        ui.courierPhone?.let { phone ->
                            OutlinedButton(onClick = { onDialCourier(phone) }, modifier = Modifier.fillMaxWidth()) { Text("Позвонить курьеру") }
                        }
                    }
                    // The payment card appears if either the method or the status label exists.
                    // Amount and comment rows are added only when present.
                    if (ui.customerPaymentMethodLabel != null || ui.customerPaymentStatusLabel != null) {
                        InfoSectionCard(
                            listOfNotNull(
                                ui.customerPaymentMethodLabel?.let { SectionRow("Оплата клиента", it) },
                                ui.customerPaymentAmountLabel?.let { SectionRow("Сумма", it) },
                                ui.customerPaymentStatusLabel?.let { SectionRow("Статус оплаты", it) },
                                ui.customerPaymentComment?.let { SectionRow("Комментарий к оплате", it) },
                            ),
                        )
                    }
                    // Both cash buttons are disabled while a payment update runs.
                    // remember(viewModel) keeps the same action object across recompositions.
                    if (ui.canConfirmCashReceived) {
                        Button(onClick = remember(viewModel) { ConfirmCashAction(viewModel) }, enabled = !viewModel.isUpdatingPayment, modifier = Modifier.fillMaxWidth()) {
                            ConfirmCashReceiptButtonText()
                        }
                        // Opens the dispute dialog with an empty comment. Nothing is sent until
                        // the dialog is confirmed.
                        OutlinedButton(onClick = { disputeComment = "" }, enabled = !viewModel.isUpdatingPayment, modifier = Modifier.fillMaxWidth()) {
                            CashNotReceivedText()
                        }
                    }
                    // Each action is shown only when the ui model's matching flag allows it for
                    // the current status.
                    if (ui.canChat) Button(onClick = onStorefrontChat, modifier = Modifier.fillMaxWidth()) { ChatWithCourierButtonText() }
                    if (ui.canUpdateSchedule) OutlinedButton(onClick = { showSchedule = true }, modifier = Modifier.fillMaxWidth()) { ChangeTimeButtonText() }
                    if (ui.canOpenOrder) OutlinedButton(onClick = onOpenOrder, modifier = Modifier.fillMaxWidth()) { OpenOrderButtonText() }
                    // The share button is disabled while the link loads. The sheet below opens
                    // once viewModel.shareLink is set.
                    if (ui.canShareLink) {
                        ui.shareLinkStatus?.let { Text(it, color = StorefrontColors.textSecondary, fontSize = 13.sp) }
                        OutlinedButton(
                            onClick = remember(viewModel) { OpenShareLinkAction(viewModel) },
                            enabled = !viewModel.isShareLinkLoading,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Ссылка для получателя") }
                    }
                }
            }
        }
    }
    // Submitting passes the instant and note to the view model and closes the sheet at once,
    // without waiting for the update to finish.
    if (showSchedule) {
        ScheduleEditSheet(
            timezone = viewModel.timezone,
            baseScheduledForRaw = viewModel.currentScheduledFor,
            isSubmitting = viewModel.isUpdatingSchedule,
            onSubmit = { instant, note -> viewModel.applyScheduleUpdate(instant, note); showSchedule = false },
            onDismiss = { showSchedule = false },
        )
    }
    // Confirming passes the typed text as it is to disputeCashHandover and closes the dialog.
    disputeComment?.let { comment ->
        AlertDialog(
            onDismissRequest = { disputeComment = null },
            title = { Text("Наличные не получены") },
            text = { OutlinedTextField(comment, { disputeComment = it }, label = { Text("Что случилось") }) },
            confirmButton = { TextButton(onClick = { viewModel.disputeCashHandover(comment); disputeComment = null }) { Text("Открыть спор") } },
            dismissButton = { TextButton(onClick = { disputeComment = null }) { Text("Отмена") } },
        )
    }
    // Driven entirely by viewModel.shareLink. The remembered close action is how the sheet is
    // hidden, and sending is reported through ShareLinkSentAction.
    viewModel.shareLink?.let { link ->
        DeliveryShareSheet(
            link = link,
            customerPhone = ui.customerPhone,
            title = "Доставка ${ui.deliveryPublicCode}",
            onDismiss = remember(viewModel) { CloseShareLinkAction(viewModel) },
            onShared = remember(viewModel) { ShareLinkSentAction(viewModel) },
        )
    }
}
