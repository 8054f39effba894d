/*
 * Shows an incoming order that the seller accepts, rejects or snoozes. It runs off the view
 * model's state, which is loading, error (with retry) or content. The content view reads the order
 * fields, the selected ready time and the submitting flag from that state, and sends preset picks,
 * custom times and decisions back through callbacks. Only one piece of UI state is kept here:
 * whether the reject-reason list is open. While a submit is running, every decision button is
 * disabled.
 */
package com.selnenix.vl.food_seller.incoming

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.FoodDateTime
import java.time.ZonedDateTime

/**
 * Экран входящего заказа продавца: состав и сумма, выбор времени готовности (пресеты или своё
 * время), принять / отклонить с причиной / напомнить через 10 минут. Each button first tells the
 * host (which stops the ringing) and then asks the view model; the host closes on its events.
 */
@Composable
fun FoodIncomingOrderScreen(
    viewModel: FoodIncomingOrderViewModel,
    onAccept: () -> Unit,
    onSnooze: () -> Unit,
    onReject: () -> Unit,
) {
    // Each state emission recomposes the screen, so chip selection and the ready-time label follow
    // the view model rather than local state.
    val state by viewModel.state.collectAsState()
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding()) {
        when (val s = state) {
            // Binding to s gives the Error and Content branches their fields without casts.
            FoodIncomingOrderUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            is FoodIncomingOrderUiState.Error -> Column(Modifier.align(Alignment.Center).padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(s.message)
                Spacer(Modifier.height(12.dp))
                // The retry action is built from the view model and passed as the button's click
                // handler.
                Button(onClick = FoodIncomingOrderLoadAction(viewModel), content = FoodIncomingOrderScreenSingletons.repeatButtonLambda)
            }
            is FoodIncomingOrderUiState.Content -> IncomingContent(
                content = s,
                onPresetFirst = IncomingContentReadyPresetFirst(viewModel),
                onPresetSecond = IncomingContentReadyPresetSecond(viewModel),
                onCustomReadyAt = IncomingContentCustomReadyAt(viewModel),
                onAccept = { onAccept(); viewModel.accept() },
                onSnooze = { onSnooze(); viewModel.snooze(SNOOZE_MINUTES) },
                onReject = { reason -> onReject(); viewModel.reject(reason) },
            )
        }
    }
}

/**
 * Lays out one order in a single scrolling column: header, line items and totals, the ready-time
 * choice, then the decision buttons. The reject button does not reject yet; it only opens the
 * reason list, and picking a reason is what calls onReject.
 */
@Composable
private fun IncomingContent(
    content: FoodIncomingOrderUiState.Content,
    onPresetFirst: (Int) -> Unit,
    onPresetSecond: (Int) -> Unit,
    onCustomReadyAt: (Long) -> Unit,
    onAccept: () -> Unit,
    onSnooze: () -> Unit,
    onReject: (String) -> Unit,
) {
    // The time picker is a platform dialog, so it needs the Android context rather than a
    // composable.
    val context = LocalContext.current
    // Remembered only for this composition, so the reason list stays open until the screen leaves
    // composition; nothing here closes it again.
    var choosingReason by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Новый заказ ${content.publicCode}", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("${content.customerName} · ${content.fulfillmentLabel}", fontSize = 16.sp)
        // Address and customer comment are optional; a null skips the line entirely.
        content.deliveryAddress?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        Text("Клиент ждёт: ${content.dueAtLabel}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(content.paymentLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content.customerComment?.let { Text("Комментарий: $it") }
        HorizontalDivider(Modifier.padding(vertical = 10.dp))
        content.items.forEach { item ->
            Row(Modifier.fillMaxWidth()) {
                Text("${item.name} × ${item.quantity}", Modifier.weight(1f))
                Text("${item.lineTotal} ₽")
            }
        }
        // The goods and delivery split appears only when the state asks for it; the total line is
        // always shown.
        if (content.showDeliveryAmount) Text("Товары ${content.goodsAmount} ₽ · доставка ${content.deliveryAmount} ₽")
        Text("Итого ${content.totalAmount} ₽", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        HorizontalDivider(Modifier.padding(vertical = 10.dp))
        Text("Будет готов к ${content.selectedReadyAtLabel}", fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is highlighted when selectedPresetMinutes equals its value, so a custom time
            // that matches no preset leaves every chip unselected.
            listOf(10, 15, 20).forEach { FilterChip(content.selectedPresetMinutes == it, { onPresetFirst(it) }, { Text("$it мин") }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(30, 45, 60).forEach { FilterChip(content.selectedPresetMinutes == it, { onPresetSecond(it) }, { Text("$it мин") }) }
        }
        // The picker opens at the current time in the order's time zone, in 24-hour mode, so the
        // picked hour and minute are read in that zone, not the device's.
        TextButton(
            onClick = {
                val zone = FoodDateTime.resolveZoneId(content.timezone)
                val current = ZonedDateTime.now(zone)
                TimePickerDialog(context, { _, hour, minute ->
                    // A time already past today means the same time tomorrow.
                    val picked = current.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                    // Both sides are truncated to the minute before comparing. At 22:30, picking
                    // 08:15 gives tomorrow 08:15, while picking 22:30 is not before now and stays
                    // today.
                    onCustomReadyAt((if (picked.isBefore(current.withSecond(0).withNano(0))) picked.plusDays(1) else picked).toInstant().toEpochMilli())
                }, current.hour, current.minute, true).show()
            },
            content = FoodIncomingOrderScreenSingletons.otherTimeLambda,
        )
        // The view model's error text is shown just above the buttons it relates to and disappears
        // once the state clears it.
        content.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(12.dp))
        // Disabled while a submit is running, so one order cannot be sent twice by repeated taps.
        Button(onClick = onAccept, enabled = !content.isSubmitting, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("Принять", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        // Once open, the reason list replaces the reject and snooze row, and each reason becomes
        // its own reject button.
        if (choosingReason) {
            Text("Причина отказа", fontWeight = FontWeight.SemiBold)
            REJECT_REASONS.forEach { reason ->
                TextButton(onClick = { onReject(reason) }, enabled = !content.isSubmitting) { Text(reason) }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opening the reason list is blocked while submitting, like the buttons that send.
                OutlinedButton(onClick = { choosingReason = true }, enabled = !content.isSubmitting, modifier = Modifier.weight(1f), content = FoodIncomingOrderScreenSingletons.rejectLambda)
                OutlinedButton(onClick = onSnooze, enabled = !content.isSubmitting, modifier = Modifier.weight(1f), content = FoodIncomingOrderScreenSingletons.remindLambda)
            }
        }
    }
}

/**
 * Passed to viewModel.snooze when the remind button is tapped.
 */
private const val SNOOZE_MINUTES = 10
/**
 * These exact strings are sent as the rejection reason, so changing one changes what the view
 * model receives.
 */
private val REJECT_REASONS = listOf("Нет в наличии", "Не успеваем приготовить", "Витрина закрывается")
