/*
 * Shows a ride in a modal sheet and drives every action through a RideDetailsViewModel keyed by
 * ride id, which holds the loaded ride, the current user id, the owner's responses and an
 * actionInFlight flag that disables the action buttons. The ride passed in is shown until the view
 * model has its own copy. The driver branch lists responses with accept, reject and complete, plus
 * stop or resume and close; the passenger branch follows the status of the user's own response.
 * Each action reports through onToast and, on success, calls onReload, which reloads the feed
 * through the parent model. The rating panel is sheet-local state, opened by autoRate or the rate
 * button.
 */
package com.selnenix.vl.carpool.ride_details.components

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selnenix.vl.carpool.CarpoolRideDto
import com.selnenix.vl.carpool.feed.CarpoolFeedViewModel
import com.selnenix.vl.carpool.feed.components.CarpoolColors
import com.selnenix.vl.carpool.feed.components.buildCarLabel
import com.selnenix.vl.carpool.feed.components.buildCompensationLabel
import com.selnenix.vl.carpool.feed.components.buildDriverLabel
import com.selnenix.vl.carpool.feed.components.formatDateTime
import com.selnenix.vl.carpool.feed.components.formatDriverRating
import com.selnenix.vl.carpool.feed.components.formatSeats
import com.selnenix.vl.carpool.ride_details.RideDetailsViewModel

/**
 * Shows a short toast.
 */
internal fun toast(context: Context, message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

/**
 * Ride details as a bottom sheet. A passenger responds (with a message), cancels the response,
 * calls or copies the driver's phone once accepted and rates the driver after the trip; the driver
 * sees the responses, accepts or rejects them, completes the trip, stops or resumes recruitment and
 * closes the ride. Every change reloads the feed behind the sheet.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RideDetailsSheet(
    ride: CarpoolRideDto,
    model: CarpoolFeedViewModel,
    autoRate: Boolean,
    source: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The key holds the ride id, so each ride gets its own view model in the current owner scope
    // and reopening the same ride reuses it; the factory also receives the current user id and
    // source.
    val vm: RideDetailsViewModel = viewModel(
        key = "ride_${ride.id}",
        factory = RideDetailsViewModel.Factory(context.applicationContext as Application, ride.id, model.getCurrentUserIdValue(), source),
    )
    // Rebuilt only when the context changes, so the callback passed to actions keeps one identity
    // across recompositions.
    val onToast = remember(context) { RideDetailsToastCallback1(context) }
    // A remembered lambda keyed by the model, so every action reloads the same feed model.
    val onReload: () -> Unit = remember(model) { { model.reloadFromChild() } }
    // Until the view model has loaded a ride, the one passed in is shown.
    val r = vm.ride ?: ride
    // A ride with no driverId is never treated as owned.
    val isOwner = r.driverId != null && r.driverId == vm.currentUserId
    // Reruns whenever isOwner changes, so responses load once ownership becomes true, e.g. after
    // the loaded ride reveals it.
    LaunchedEffect(isOwner) { if (isOwner) vm.loadOwnerResponses() }
    // Zero means no star chosen; the send button stays disabled at zero.
    var rating by remember { mutableIntStateOf(0) }
    // autoRate only seeds the first value; remember has no key, so a later change to autoRate does
    // not reopen the panel.
    var rateOpen by remember { mutableStateOf(autoRate) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CarpoolColors.cardBackground) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${r.fromCity} → ${r.toCity}", color = CarpoolColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("${formatDateTime(r.departAt)} • ${formatSeats(r.seatsFree)} из ${r.seatsTotal}", color = CarpoolColors.textSecondary)
            Text("${buildDriverLabel(r.driverName, r.driverVerified)} • ★ ${formatDriverRating(r.driverRatingAvg, r.driverRatingCount)}", color = CarpoolColors.textPrimary)
            buildCarLabel(r.carBrand, r.carModel, r.carPlate).takeIf { it.isNotBlank() }?.let { Text(it, color = CarpoolColors.textSecondary) }
            buildCompensationLabel(r.compensationType, r.compensationAmount)?.let { Text(it, color = CarpoolColors.textSecondary) }
            r.comment?.let { Text(it, color = CarpoolColors.textPrimary) }
            if (isOwner) {
                vm.ownerResponses.forEach { response ->
                    val status = response.status.trim().lowercase()
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text("${response.passenger.name ?: "Пассажир"} • $status", fontWeight = FontWeight.SemiBold)
                        response.message?.let { Text(it, color = CarpoolColors.textSecondary) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Pending responses get accept and reject, accepted ones get complete,
                            // and any other status shows no buttons.
                            if (status == "pending") {
                                // Like every action button here, it is disabled while
                                // actionInFlight is set, so only one of these actions can be
                                // started at a time.
                                Button(onClick = { vm.decideResponse(response.id, "accept", onToast, onReload) }, enabled = !vm.actionInFlight, content = acceptButtonLabel)
                                OutlinedButton(onClick = { vm.decideResponse(response.id, "reject", onToast, onReload) }, enabled = !vm.actionInFlight, content = rejectButtonLabel)
                            }
                            if (status == "accepted") {
                                Button(onClick = { vm.completeResponse(response.id, onToast, onReload) }, enabled = !vm.actionInFlight, content = completeButtonLabel)
                            }
                        }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sends the opposite of the current flag: a restricted ride resumes and an
                    // open ride stops recruitment.
                    OutlinedButton(onClick = { vm.restrictOrResume(!r.isRestricted, onToast, onReload) }, enabled = !vm.actionInFlight) {
                        Text(if (r.isRestricted) "Возобновить набор" else "Остановить набор")
                    }
                    // Reloading the feed and dismissing happen only in the trailing callback,
                    // which the view model runs when it reports the close done.
                    OutlinedButton(onClick = { vm.closeRide(onToast) { onReload(); onDismiss() } }, enabled = !vm.actionInFlight) { Text("Закрыть поездку") }
                }
            } else {
                val mine = r.myResponse
                // Without a response the status is empty, which matches no branch except the null
                // check.
                val mineStatus = mine?.status.orEmpty()
                when {
                    // A new response is offered only on an active ride with free seats that is not
                    // restricted; otherwise this branch shows nothing.
                    mine == null || mineStatus == "cancelled" || mineStatus == "rejected" -> if (r.status == "active" && r.seatsFree > 0 && !r.isRestricted) {
                        // The message is remembered inside this branch, so its text is dropped
                        // once the branch leaves composition.
                        var message by remember { mutableStateOf("") }
                        messagePromptLabel()
                        OutlinedTextField(value = message, onValueChange = { message = it }, label = messageHintLabel, modifier = Modifier.fillMaxWidth())
                        Button(
                            onClick = { vm.respond(message.trim().ifBlank { null }, onToast, onReload) },
                            enabled = !vm.actionInFlight,
                            content = sendTextButtonLabel,
                        )
                    }
                    mineStatus == "pending" || mineStatus == "accepted" -> {
                        Text(if (mineStatus == "pending") "Ваш отклик ждёт ответа водителя" else "Водитель принял ваш отклик", fontWeight = FontWeight.SemiBold)
                        val phone = r.driverPhone
                        // The phone is shown only after acceptance and only when the ride carries
                        // one.
                        if (mineStatus == "accepted" && phone != null) {
                            Text("Телефон водителя: $phone")
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // runCatching swallows the failure when no app handles
                                // ACTION_DIAL; the number is put into the tel: URI as is.
                                Button(onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) } }, content = callButtonContent)
                                // The number goes to the clipboard under the label "phone" and a
                                // toast confirms it.
                                OutlinedButton(onClick = {
                                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("phone", phone))
                                    toast(context, "Номер скопирован")
                                }, content = copyButtonContent)
                            }
                        }
                        // mine cannot be null here: a null response gives an empty status, which
                        // never reaches this branch.
                        TextButton(onClick = { vm.cancelResponse(mine!!.id, onToast, onReload) }, enabled = !vm.actionInFlight) { Text("Отменить отклик") }
                    }
                    // A completed response shows the rate button; statuses outside these branches
                    // show nothing.
                    mineStatus == "completed" -> Button(onClick = { rateOpen = true }, content = rateButtonLabel)
                }
                // The panel needs both the open flag and a completed response, so autoRate alone
                // opens it only when the response is completed.
                if (rateOpen && mine != null && mineStatus == "completed") {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Stars up to the chosen value are filled: a rating of 3 shows ★★★☆☆.
                        for (s in 1..5) TextButton(onClick = { rating = s }) { Text(if (rating >= s) "★" else "☆", fontSize = 22.sp, color = CarpoolColors.star) }
                    }
                    // Sends no comment; the callback closes the panel and reloads the feed, while
                    // the chosen rating stays in the state.
                    Button(onClick = { vm.rate(mine.id, rating, null, onToast) { rateOpen = false; onReload() } }, enabled = rating > 0 && !vm.actionInFlight) { Text("Отправить оценку") }
                }
            }
        }
    }
}
