/*
 * Renders CourierJobViewModel. The top level collects the job state and the hold state, picks a
 * loading, empty, error or job view, and lays the hold overlay over whichever is shown. The job
 * view also reads the note and order-call flows. Each status button runs a press gesture that
 * starts the view model's hold and cancels it on release, so the view model alone decides when a
 * status is sent. Dialogs for a missing GPS fix and the 18+ age check come from flags in the job
 * state, while the missing-navigator dialog uses local state. Routes open in Yandex Navigator when
 * it is installed, else through the Yandex Maps site.
 */
package com.selnenix.vl.courier.components

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierRequestDetailDto
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.R
import com.selnenix.vl.courier.ChannelSignalStability
import com.selnenix.vl.courier.CourierJobViewModel
import com.selnenix.vl.courier.HoldState
import com.selnenix.vl.courier.JobUiState
import com.selnenix.vl.courier.PaymentTone
import com.selnenix.vl.courier.SignalState
import com.selnenix.vl.courier.YANDEX_NAVIGATOR_PACKAGE
import com.selnenix.vl.courier.customerPaymentSummary
import com.selnenix.vl.courier.canConfirmCustomerPayment
import com.selnenix.vl.courier.isPickupStage
import com.selnenix.vl.courier.jobDestination
import com.selnenix.vl.courier.jobStage
import com.selnenix.vl.courier.notificationShortLabel
import com.selnenix.vl.courier.notificationSignals
import com.selnenix.vl.courier.pickupEntryHint
import com.selnenix.vl.courier.pickupPointContact
import com.selnenix.vl.courier.pickupWaitPresentation
import com.selnenix.vl.courier.yandexMapsWebRouteUri
import com.selnenix.vl.courier.yandexMapsWebSearchUri
import com.selnenix.vl.courier.yandexNavigatorInstallUri
import com.selnenix.vl.courier.yandexNavigatorRouteUri
import com.selnenix.vl.ordercall.components.OrderCallCard
import com.selnenix.vl.ui.KupolTopBar

/**
 * The courier's delivery job: where to go now, the pickup point and the recipient, the customer's
 * payment, the order call, and the next status steps, each sent after holding its button.
 */
@Composable
fun CourierJobScreen(
    viewModel: CourierJobViewModel,
    onBack: () -> Unit,
    onOpenTransfer: (requestId: Int, xpPenalty: Int) -> Unit,
) = CourierCabinetTheme {
    // The hold lives in its own flow, updated on each 100 ms tick of the view model's hold loop,
    // apart from the job state.
    val state by viewModel.uiState.collectAsState()
    val hold by viewModel.holdState.collectAsState()
    // Before a job is loaded, and on empty or error, the bar shows the plain word without a code.
    val title = (state as? JobUiState.Content)?.job?.publicCode?.let { "Заказ $it" } ?: "Заказ"
    Scaffold(
        topBar = {
            KupolTopBar(title = title, onBack = onBack, actions = {
                TextButton(onClick = viewModel::openCityChat) { Text("Чат курьеров", color = CourierColors.info) }
            })
        },
        containerColor = CourierColors.screenBackground,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (val s = state) {
                JobUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = CourierColors.info)
                JobUiState.Empty -> Text("Активных заказов нет", Modifier.align(Alignment.Center), color = CourierColors.textHint)
                is JobUiState.Error -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    errorIconSurface()
                    Text(s.message, color = CourierColors.textSecondary)
                    // Retry calls load, which returns at once while a load is still running, so
                    // repeated taps start only one request.
                    Button(onClick = viewModel::load) { retryButtonLabel() }
                }
                is JobUiState.Content -> JobContent(viewModel, s, onOpenTransfer)
            }
            (hold as? HoldState.Holding)?.let { HoldOverlay(it) }
        }
    }
}

@Composable
private fun JobContent(
    viewModel: CourierJobViewModel,
    state: JobUiState.Content,
    onOpenTransfer: (Int, Int) -> Unit,
) {
    val context = LocalContext.current
    val job = state.job
    val note by viewModel.note.collectAsState()
    val callState by viewModel.orderCall.state.collectAsState()
    // remember keeps one ChannelSignalStability for as long as JobContent stays in composition, so
    // whatever merge carries from one job refresh to the next survives recomposition.
    val stability = remember { ChannelSignalStability() }
    val signals = stability.merge(job, notificationSignals(job))
    // Holds the job whose route could not open in the navigator. A non-null value shows the dialog
    // at the end, which builds its fallback from this job rather than from the current state.
    var navigatorMissing by remember { mutableStateOf<CourierRequestDetailDto?>(null) }
    val destination = jobDestination(job)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CourierStatusChip(CourierStatusUi.requestLabel(context, job.status), CourierColors.infoText, CourierColors.infoContainer)
        state.noticeMessage?.let { CourierInfoBanner(message = it, isError = true) }
        CourierRobotAttention(job.robotNotification)
        CourierSectionCard {
            Text(destination.caption, color = CourierColors.textHint, fontSize = 12.sp)
            destination.title?.let { Text(it, color = CourierColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 17.sp) }
            Text(destination.address, color = CourierColors.textPrimary)
            destination.hint?.let { Surface(shape = RoundedCornerShape(8.dp), color = Color(0xFFFFE4E6)) { doorLabel() } }
            // When jobDestination hides the address, no route button is offered.
            if (!destination.addressHidden) {
                TextButton(onClick = { openRoute(context, job) { navigatorMissing = job } }) { Text("Маршрут", color = CourierColors.info) }
            }
        }
        // The wait is computed with the clock at the moment of composition, so its timer text is
        // as recent as the latest recomposition.
        pickupWaitPresentation(job.pickupWaiting, System.currentTimeMillis())?.let { wait ->
            CourierInfoBanner(message = listOfNotNull("${wait.label} · ${wait.timer}", wait.detail).joinToString("\n"), isWarning = true)
        }
        CourierSectionCard {
            Text("Точка забора", color = CourierColors.textHint, fontSize = 12.sp)
            Text(job.pickupPoint?.title.orEmpty(), color = CourierColors.textPrimary, fontWeight = FontWeight.SemiBold)
            pickupEntryHint(job)?.let { Text(it, color = CourierColors.textSecondary, fontSize = 13.sp) }
            // The button appears only when the contact has a phone. startPickupCall still returns
            // without dialing if no dialable number comes out.
            if (pickupPointContact(job).hasPhone) {
                TextButton(onClick = StartPickupCallAction(viewModel)) { Text("Позвонить в точку", color = CourierColors.info) }
            }
            Text("Получатель", color = CourierColors.textHint, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
            // A blank name or phone is dropped first, so a single value shows without a stray
            // separator.
            Text(listOf(job.recipientName, job.recipientPhone).filter { it.isNotBlank() }.joinToString(" · "), color = CourierColors.textPrimary)
            job.customerComment?.takeIf { it.isNotBlank() }?.let { Text(it, color = CourierColors.textSecondary, fontSize = 13.sp) }
            job.courierRewardTokens?.let { Text("Вознаграждение: $it 💎", color = CourierColors.textPrimary, modifier = Modifier.padding(top = 8.dp)) }
        }
        job.customerPayment?.let { payment ->
            val summary = customerPaymentSummary(payment, canConfirmCustomerPayment(job.status, !state.isStatusUpdating))
            // The tone picks the banner style: Action shows as a warning, Problem as an error, and
            // any other tone as plain.
            CourierInfoBanner(message = "${summary.title}\n${summary.detail}", isWarning = summary.tone == PaymentTone.Action, isError = summary.tone == PaymentTone.Problem)
            // Only a pending cash hand-over gets the button. It is off while any job call runs,
            // because runJobCall sets isStatusUpdating until the reply.
            if (payment.status == "cash_handover_pending") {
                OutlinedButton(onClick = HandOverCashAction(viewModel), enabled = !state.isStatusUpdating, modifier = Modifier.fillMaxWidth()) { handedCashLabel() }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            signals.forEach { signal ->
                val color = when (signal.state) {
                    SignalState.Success -> CourierColors.successText
                    SignalState.Error -> CourierColors.errorText
                    SignalState.Warning -> CourierColors.warningText
                    else -> CourierColors.textSecondary
                }
                Text(notificationShortLabel(signal), color = color, fontSize = 12.sp)
            }
        }
        OrderCallCard(state = callState, onCall = StartOrderCallAction(viewModel))
        // The note goes out with the next status change. Text starting with the arrival-proof
        // prefix is sent as the proof token, other non-blank text as the pickup note, and the
        // field is cleared after a successful call.
        OutlinedTextField(
            value = note,
            onValueChange = UpdateNoteAction(viewModel),
            label = noteLabel,
            enabled = !state.isStatusUpdating,
            modifier = Modifier.fillMaxWidth(),
        )
        // There is one hold button per next step of the status. "picked_up" gives two, on the way
        // and delivered, and final or unknown statuses give none.
        jobActions(job.status).forEach { (status, label) ->
            HoldButton(label, status, enabled = !state.isStatusUpdating, viewModel)
        }
        // The caller gets the job id and the XP penalty for transferring it.
        if (job.canTransfer) {
            OutlinedButton(onClick = { onOpenTransfer(job.id, job.transferXpPenalty) }, modifier = Modifier.fillMaxWidth()) { transferLabel() }
        }
    }

    // Shown when confirmStatus found no reliable fix for arrival. Confirming clears the flag and
    // runs confirmForcedArrival, which polls up to ten times a second apart and sends the arrival
    // without coordinates if no fix comes. Dismissing only clears the flag.
    if (state.forceArrivalConfirmationRequired) {
        AlertDialog(
            onDismissRequest = DismissForcedArrivalConfirmationAction(viewModel),
            icon = warningIconSurface,
            title = gpsProblemTitle,
            text = gpsHelpText,
            confirmButton = { Button(onClick = ConfirmForcedArrivalAction(viewModel)) { okLabel() } },
            dismissButton = { TextButton(onClick = DismissForcedArrivalConfirmationAction(viewModel)) { gpsCancelLabel() } },
        )
    }
    // Shown when delivery of 18+ goods was held back for lack of a confirmed age check. Confirming
    // clears the flag and sends "delivered". Both not-confirmed and dismiss only clear the flag,
    // so nothing is sent.
    if (state.recipientAgeCheckRequired) {
        CourierRecipientAgeCheckDialog(
            isProcessing = state.isStatusUpdating,
            onConfirmAndDeliver = ConfirmRecipientAgeAndDeliverAction(viewModel),
            onNotConfirmed = DismissRecipientAgeCheckAction(viewModel),
            onDismiss = DismissRecipientAgeCheckAction(viewModel),
        )
    }
    navigatorMissing?.let { target ->
        AlertDialog(
            onDismissRequest = { navigatorMissing = null },
            title = navigatorMissingText,
            confirmButton = {
                TextButton(onClick = { navigatorMissing = null; open(context, yandexNavigatorInstallUri()) }) { installNavigatorLabel() }
            },
            dismissButton = {
                Column {
                    // Opens a maps-site route to the job's route point, or a search by its
                    // destination address when the route link comes back null. If both are null,
                    // nothing opens.
                    TextButton(onClick = {
                        navigatorMissing = null
                        val (lat, lng) = routePoint(target)
                        (yandexMapsWebRouteUri(lat, lng) ?: yandexMapsWebSearchUri(jobDestination(target).address))?.let { open(context, it) }
                    }) { openYandexMapsLabel() }
                    TextButton(onClick = { navigatorMissing = null }) { cancelTextInfo() }
                }
            },
        )
    }
}

/** The next status steps of [status], each with its button text; delivered and canceled have none. */
@Composable
private fun jobActions(status: String?): List<Pair<String, String>> = when (status?.trim()?.lowercase()) {
    "accepted" -> listOf("to_pickup" to stringResource(R.string.courier_job_action_to_pickup))
    "to_pickup" -> listOf("arrived_pickup" to stringResource(R.string.courier_job_action_arrived_pickup))
    "arrived_pickup" -> listOf("picked_up" to stringResource(R.string.courier_job_action_picked_up))
    "picked_up" -> listOf(
        "on_the_way" to stringResource(R.string.courier_job_action_on_the_way),
        "delivered" to stringResource(R.string.courier_job_action_delivered),
    )
    "on_the_way" -> listOf("delivered" to stringResource(R.string.courier_job_action_delivered))
    else -> emptyList()
}

/** Sends [status] only while held for the whole hold time; letting go earlier cancels it. */
@Composable
private fun HoldButton(label: String, status: String, enabled: Boolean, viewModel: CourierJobViewModel) {
    // Remembered per view model, so the gesture keeps the same action objects across
    // recompositions.
    val startHold = remember(viewModel) { StartHoldAction(viewModel) }
    val cancelHold = remember(viewModel) { CancelHoldAction(viewModel) }
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (enabled) CourierColors.info else CourierColors.neutralContainer,
        modifier = Modifier.fillMaxWidth().pointerInput(status, enabled) {
            // pointerInput restarts when status or enabled changes. While disabled no detector
            // runs, so presses do nothing.
            if (enabled) {
                // A press starts the hold and the release cancels it, but cancelHold acts only in
                // the Holding state. Let go at 600 ms and the hold job is canceled with nothing
                // sent. Hold the full second and the state has already moved to Confirming or
                // Idle, so the release changes nothing.
                detectTapGestures(onPress = {
                    startHold(status)
                    tryAwaitRelease()
                    cancelHold()
                })
            }
        },
    ) {
        Text(label, Modifier.padding(16.dp), color = Color.White, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HoldOverlay(hold: HoldState.Holding) {
    Box(Modifier.fillMaxSize().background(Color(0x66000000)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // With the view model's one-second hold in 100 ms ticks, the ring fills from 0 to 0.9.
            // The rounded-up seconds stay at 1 throughout, since (1000 - 900 + 999) / 1000 is
            // still 1.
            CircularProgressIndicator(progress = { hold.fraction }, color = Color.White)
            Text(hold.secondsLeft.toString(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Отпустите, чтобы отменить", color = Color.White)
        }
    }
}

/** Yandex Navigator when it is installed, else [onMissing] offers to install it or use the maps site. */
private fun openRoute(context: Context, job: CourierRequestDetailDto, onMissing: () -> Unit) {
    // The coordinates come from routePoint, so the target moves from the pickup point to the
    // delivery address once the stage leaves pickup.
    val (lat, lng) = routePoint(job)
    val uri = yandexNavigatorRouteUri(lat, lng)
    // getPackageInfo throws when the package is not found, and runCatching turns that into false.
    val installed = runCatching { context.packageManager.getPackageInfo(YANDEX_NAVIGATOR_PACKAGE, 0) }.isSuccess
    // Both a route link and an installed navigator are needed; otherwise onMissing sets the
    // dialog's job.
    if (uri != null && installed) open(context, uri) else onMissing()
}

/** The pickup point until the order is picked up, then the delivery address. */
private fun routePoint(job: CourierRequestDetailDto): Pair<Double?, Double?> =
    if (jobStage(job.status).isPickupStage()) job.pickupPoint?.lat to job.pickupPoint?.lng else job.deliveryLat to job.deliveryLng

private fun open(context: Context, uri: String) {
    // A missing handler for the link is swallowed, so the tap does nothing instead of crashing.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    } catch (_: ActivityNotFoundException) {
    }
}
