/*
 * Renders the smart order card and lets a non-courier user submit the restaurant order number for
 * the courier. SmartOrderCard loads a SmartOrderDto on the IO dispatcher each time the screen
 * resumes. It then picks one of three views: a one-line terminal summary, a courier view that
 * shows or awaits the number, or a non-courier view with instructions, a partner button and a
 * submit or edit form. The resume fetch and the submit button share the remembered dto, editing,
 * draft, busy and error state. A successful submit replaces dto with the server's reply. copy and
 * openExternal handle the clipboard and external links.
 */
package com.selnenix.vl.courier.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selnenix.vl.CourierMobileApi
import com.selnenix.vl.SmartOrderDto
import com.selnenix.vl.SMART_ORDER_CODE
import com.selnenix.vl.courier.create.safeExternalOrderUrl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun CourierOrderNumber(number: String, onCopy: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Номер заказа получен", color = CourierColors.successText, style = MaterialTheme.typography.titleMedium)
        Text(
            number,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        OutlinedButton(onClick = onCopy) { Text("Скопировать номер") }
    }
}

/**
 * fetchOrder and setNumber default to CourierMobileApi but can be replaced. Both are called as
 * blocking functions on Dispatchers.IO. stateOverride only counts when it is one of the four
 * terminal states.
 */
@Composable
internal fun SmartOrderCard(
    userId: Int, code: String, courier: Boolean, visible: Boolean = true,
    stateOverride: String? = null,
    fetchOrder: (Int, String, Boolean) -> SmartOrderDto = CourierMobileApi::fetchSmartOrder,
    setNumber: (Int, String, String, Int) -> SmartOrderDto = CourierMobileApi::setSmartOrderNumber,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // dto is keyed on userId, code and courier, so changing any of them drops the loaded order.
    // The editing, draft, busy and error states below are keyed only on code, so they survive
    // changes to userId or courier.
    val dto = remember(userId, code, courier) { mutableStateOf<SmartOrderDto?>(null) }
    val editing = remember(code) { mutableStateOf(false) }
    val draft = remember(code) { mutableStateOf("") }
    val busy = remember(code) { mutableStateOf(false) }
    val error = remember(code) { mutableStateOf<String?>(null) }

    // The effect restarts whenever a key changes. If the card is hidden or code does not match
    // SMART_ORDER_CODE, dto is cleared and no fetch happens, so the card draws nothing.
    LaunchedEffect(lifecycle, userId, code, courier, visible) {
        if (!visible || !SMART_ORDER_CODE.matches(code)) {
            dto.value = null
            return@LaunchedEffect
        }
        // The block runs again every time the lifecycle reaches RESUMED, so returning to the
        // screen refetches once. No periodic polling happens while resumed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The fetch is skipped if a submit is in progress at resume time. A fetch that is
            // already running is not stopped by a later submit, but its result is dropped if dto
            // changed while it ran.
            if (busy.value) return@repeatOnLifecycle
            val before = dto.value
            // A failed fetch is dropped silently and the previously loaded dto stays on screen.
            runCatching { withContext(Dispatchers.IO) { fetchOrder(userId, code, courier) } }
                .onSuccess { if (dto.value === before) dto.value = it }
        }
    }

    // Returning from the composable emits nothing, both while hidden and before the first
    // successful fetch.
    val visibleDto = dto.value.takeIf { visible } ?: return
    // A terminal override wins over the server state; anything else falls back to it.
    val effectiveState = stateOverride?.takeIf { it in setOf("picked_up", "on_the_way", "delivered", "canceled") }
        ?: visibleDto.state
    // Example: a server state of "to_pickup" with stateOverride "delivered" yields "Доставка
    // завершена". An override of "arrived_pickup" is ignored, and the server state is used
    // instead.
    val text = when (effectiveState) {
        "picked_up", "on_the_way" -> "Заказ забран"
        "delivered" -> "Доставка завершена"
        "canceled" -> "Доставка отменена"
        else -> null
    }
    // Terminal states show only a one-line summary, and only when a number exists. With no number
    // nothing is drawn. The return skips every other view either way.
    if (text != null) {
        visibleDto.number?.let { n ->
            CourierSectionCard {
                Text("$text · заказ №$n", style = MaterialTheme.typography.bodyMedium)
            }
        }
        return
    }
    // Submitting is allowed when the server permits it and either the order is ready or a number
    // already exists, which is the edit case. Example: canSubmitNumber true, readyToOrder false
    // and number null gives false, so no form appears.
    val canQueue = visibleDto.canSubmitNumber && (visibleDto.readyToOrder || visibleDto.number != null)
    // A courier sees nothing while no number exists and none is required.
    if (courier && visibleDto.number == null && !visibleDto.numberRequired) return
    CourierSectionCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            if (courier) {
                visibleDto.number?.let { n -> CourierOrderNumber(n) { copy(context, n) } }
                if (visibleDto.number == null && visibleDto.numberRequired) {
                    Text("Ожидаем номер заказа", style = MaterialTheme.typography.titleMedium)
                    // Only at "arrived_pickup" does the courier see per-channel notification
                    // statuses. A status missing from this map produces no line.
                    if (visibleDto.state == "arrived_pickup") {
                        val status = mapOf("sent" to "отправлено", "pending" to "в очереди",
                            "sending" to "отправляется", "failed" to "ошибка отправки",
                            "unavailable" to "канал недоступен", "skipped" to "пропущено")
                        visibleDto.notificationChannels.forEach { status[it.status]?.let { s -> Text("${it.channel} · $s") } }
                    } else if (visibleDto.autoRemind) {
                        Text("Напомним клиенту оформить заказ по мере приближения.")
                    }
                }
                // Ends the courier content, so the non-courier instructions and form below are
                // never shown to a courier.
                return@CourierSectionCard
            }
            val stateText = when (visibleDto.state) {
                "to_pickup" -> "Курьер едет в ресторан. Дождитесь уведомления."
                "time_to_order" -> "Пора оформить заказ!"
                "waiting_courier" -> "Ищем курьера. Пока не оформляйте заказ."
                "courier_assigned" -> "Курьер назначен. Сообщим, когда пора оформить заказ."
                "arrived_pickup" -> "Курьер уже в ресторане!"
                "reminder_queued" -> "Пора оформить заказ!"
                else -> null
            }
            stateText?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            // The instruction text depends on canQueue. When submitting isn't allowed, it only
            // asks the user to place and pay for the order.
            if (visibleDto.readyToOrder && visibleDto.number == null) {
                Text(
                    if (!canQueue) {
                        "Оформите и оплатите заказ в приложении ресторана."
                    } else if (visibleDto.state == "arrived_pickup") {
                        "Оформите заказ и передайте его номер курьеру."
                    } else {
                        "Оформите и оплатите заказ в приложении ресторана. Затем передайте его номер курьеру."
                    },
                )
                // The partner button appears only when safeExternalOrderUrl returns a non-null
                // URL.
                val partnerUrl = safeExternalOrderUrl(visibleDto.partnerUrl)
                if (partnerUrl != null) {
                    Button(
                        onClick = { openExternal(uriHandler, partnerUrl, error) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(visibleDto.buttonLabel ?: "Заказать у партнёра")
                    }
                }
            }
            // While editing, the submitted-number block is hidden and the form below takes its
            // place.
            visibleDto.number?.takeUnless { editing.value }?.let { n ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Номер передан", color = CourierColors.successText, style = MaterialTheme.typography.titleMedium)
                    Text(
                        n, style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center,
                    )
                    Text("Номер доступен курьеру")
                    // Copies the number from the dto captured in this composition.
                    OutlinedButton(onClick = { copy(context, visibleDto.number) }) { Text("Скопировать номер") }
                    if (canQueue) {
                        // Entering edit mode clears any old error and pre-fills the draft with the
                        // current number.
                        OutlinedButton(onClick = {
                            error.value = null
                            draft.value = visibleDto.number.orEmpty()
                            editing.value = true
                        }) { Text("Изменить номер") }
                    }
                }
            }
            // The form shows when submitting is allowed and either no number exists yet or the
            // user is editing.
            if (canQueue && (visibleDto.number == null || editing.value)) {
                if (editing.value) Text("Измените номер заказа", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = draft.value, enabled = !busy.value,
                    onValueChange = { v ->
                        draft.value = if (visibleDto.fourDigits) v.filter { it in '0'..'9' }.take(4) else v.take(64)
                    }, label = {
                        Text("Номер заказа")
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (visibleDto.fourDigits) KeyboardType.Number else KeyboardType.Text,
                    ),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            try {
                                val updated = withContext(Dispatchers.IO) {
                                    // Sends the version of the dto that was shown when this button
                                    // was composed, together with the draft.
                                    setNumber(userId, code, draft.value, visibleDto.version)
                                }
                                // On success the server reply replaces dto and edit mode ends. The
                                // draft is not cleared.
                                dto.value = updated
                                editing.value = false
                            } catch (e: CancellationException) {
                                // Rethrowing cancellation keeps a cancelled scope, for example
                                // when the card leaves composition, from being shown as an error.
                                throw e
                            } catch (e: Exception) {
                                // Any other failure shows the exception message or a fallback
                                // text, and dto keeps its old value.
                                error.value = e.message ?: "Не удалось передать номер."
                            } finally {
                                // busy is cleared on every outcome, including cancellation.
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value && if (visibleDto.fourDigits) draft.value.length == 4
                    else draft.value.isNotBlank(),
                ) { Text(if (busy.value) "Передаём…" else "Передать номер курьеру") }
                // Cancel leaves edit mode and clears the error but keeps the draft text.
                if (editing.value) {
                    OutlinedButton(onClick = {
                        editing.value = false
                        error.value = null
                    }, enabled = !busy.value) { Text("Отмена") }
                }
            }
            // Errors appear only in the non-courier view, because the courier view returns before
            // this line.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

private fun copy(context: Context, number: String?) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("Номер заказа", number))
}

private fun openExternal(
    uriHandler: androidx.compose.ui.platform.UriHandler,
    url: String,
    error: MutableState<String?>,
) {
    // If openUri fails, for example when nothing can handle the URL, the user sees an error
    // message instead of the app crashing.
    runCatching { uriHandler.openUri(url) }
        .onFailure { error.value = "Не удалось открыть приложение партнёра." }
}
