/*
 * Shows the seller's manual order form as one lazy list, with all values read from vm.uiState and
 * every input passed to a view-model handler. The sections run in this order: customer lookup by
 * phone, pickup or delivery with zone choice, time, product picking into a draft, payment and
 * comment, then totals and submit. View-model events either show a toast or open the created order
 * through onOrderClick. The only logic in the screen itself is turning a picked clock time into an
 * instant in the service city's timezone.
 */
package com.selnenix.vl.food_seller.createorder.components

import android.app.TimePickerDialog
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierDeliveryZoneDto
import com.selnenix.vl.FoodDateTime
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.call.components.FreeCourierColors
import com.selnenix.vl.food_seller.createorder.CreateOrderEvent
import com.selnenix.vl.food_seller.createorder.CreateOrderViewModel
import com.selnenix.vl.food_seller.createorder.CustomerState
import com.selnenix.vl.food_seller.createorder.FulfillmentMethod
import com.selnenix.vl.food_seller.createorder.PaymentMethod
import com.selnenix.vl.food_seller.createorder.ScheduleMode
import com.selnenix.vl.ui.KupolTopBar
import java.time.ZonedDateTime

/**
 * Ручной заказ продавца: клиент по телефону, самовывоз или доставка по зоне, время, товары,
 * оплата и комментарий. The form state lives in the view model; a created order is opened
 * through onOrderClick.
 */
@Composable
fun CreateOrderScreen(
    vm: CreateOrderViewModel,
    onBack: () -> Unit,
    onOrderClick: (Int) -> Unit,
) {
    val state = vm.uiState
    val context = LocalContext.current
    // Collection restarts only when the view model instance changes. Navigate passes the new order
    // id on to the caller.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is CreateOrderEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                is CreateOrderEvent.Navigate -> onOrderClick(event.orderId)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        // A blank organization name gives a null subtitle, so the top bar shows no subtitle line.
        KupolTopBar(title = stringResource(R.string.food_seller_create_order), subtitle = state.organizationName.ifBlank { null }, onBack = onBack)
        // One progress bar covers both the initial context load and any request in flight.
        if (state.isContextLoading || state.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 24.dp)) {
            // The banner is a list item only while a message exists, coloured as an error or as
            // secondary text depending on bannerIsError.
            state.bannerMessage?.let { message ->
                item { Text(message, Modifier.padding(16.dp), color = if (state.bannerIsError) FreeCourierColors.error else FreeCourierColors.textSecondary) }
            }
            // section adds a bold header as its own list item, so headers scroll together with the
            // content.
            section("Клиент")
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(state.phone, vm::onPhoneChange, Modifier.weight(1f), label = { Text("Телефон") }, singleLine = true)
                        // Lookup is disabled while the view model is busy, to avoid overlapping
                        // requests.
                        TextButton(onClick = vm::lookupCustomer, enabled = !state.isBusy) { Text("Найти") }
                    }
                    // The status line appears only after a lookup, because NONE renders nothing.
                    when (state.customerState) {
                        CustomerState.FOUND -> Text("Клиент найден", color = FreeCourierColors.onlineGreen)
                        CustomerState.NEW -> Text("Новый клиент", color = FreeCourierColors.textSecondary)
                        CustomerState.NONE -> Unit
                    }
                    OutlinedTextField(state.name, vm::onNameChange, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
                }
            }
            section("Получение")
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chips are two views of one flag: pickup is selected exactly when
                        // isDelivery is false.
                        FilterChip(!state.isDelivery, { vm.onFulfillmentChange(FulfillmentMethod.PICKUP) }, { Text("Самовывоз") })
                        FilterChip(state.isDelivery, { vm.onFulfillmentChange(FulfillmentMethod.DELIVERY) }, { Text("Доставка") })
                    }
                    // The address field and the quote progress bar exist only in delivery mode.
                    if (state.isDelivery) {
                        OutlinedTextField(state.address, vm::onAddressChange, Modifier.fillMaxWidth(), label = { Text("Адрес доставки") })
                        if (state.isQuoteLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
            }
            if (state.isDelivery) {
                // Zone rows are list items, one for each zone, and appear only in delivery mode.
                // Each row gets the full list and its index.
                items(state.zones.size) { index -> CreateOrderZoneItem(state.zones, index, state.selectedZoneId, vm::onZoneSelected) }
            }
            section("Время")
            item {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(state.schedule == ScheduleMode.ASAP, { vm.onScheduleChange(ScheduleMode.ASAP) }, { Text("Как можно скорее") })
                    FilterChip(state.schedule == ScheduleMode.SCHEDULED, {
                        // The picker works in the service city's zone, not the device's, so the
                        // chosen time means the same wall-clock time for the seller and the city.
                        val zone = FoodDateTime.resolveZoneId(state.serviceCityTimezone)
                        val now = ZonedDateTime.now(zone)
                        // A 24-hour time picker that opens at the current hour and minute in that
                        // zone.
                        TimePickerDialog(context, { _, hour, minute ->
                            // A time already past today means the same time tomorrow.
                            val picked = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
                            // Both sides are truncated to the minute. At 18:40, picking 09:15
                            // falls before now and becomes 09:15 tomorrow, while picking 18:40
                            // stays today.
                            vm.onScheduledInstantPicked((if (picked.isBefore(now.withSecond(0).withNano(0))) picked.plusDays(1) else picked).toInstant())
                        }, now.hour, now.minute, true).show()
                    }, {
                        // The chip shows the chosen instant as "dd.MM HH:mm" in the city's
                        // timezone, or "Ко времени" when none is set.
                        Text(state.scheduledInstant?.let { FoodDateTime.formatInstant(it, state.serviceCityTimezone, "dd.MM HH:mm") } ?: "Ко времени")
                    })
                }
            }
            section("Товары")
            // The whole row and its radio button both select the product, and only one product is
            // selected at a time.
            items(state.products.size) { index ->
                val product = state.products[index]
                Row(
                    Modifier.fillMaxWidth().clickable { vm.onProductSelected(product.id) }.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(product.id == state.selectedProductId, { vm.onProductSelected(product.id) })
                    Text(product.name, Modifier.weight(1f))
                    Text("${product.price} ₽", color = FreeCourierColors.textSecondary)
                }
            }
            item {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(state.qtyText, vm::onQtyChange, Modifier.width(96.dp), label = { Text("Кол-во") }, singleLine = true)
                    // Adding uses the selected product and the quantity text. The view model
                    // decides through canAddProduct whether the pair can be added.
                    TextButton(onClick = vm::addProduct, enabled = state.canAddProduct) { Text("Добавить в заказ") }
                }
            }
            // Draft rows are keyed on productId for the −, + and remove actions, so the view model
            // handles each product as a single line.
            items(state.draftItems.size) { index ->
                val item = state.draftItems[index]
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${item.productName} × ${item.quantity}", Modifier.weight(1f))
                    TextButton(onClick = { vm.decItem(item.productId) }) { Text("−") }
                    TextButton(onClick = { vm.incItem(item.productId) }) { Text("+") }
                    TextButton(onClick = { vm.removeItem(item.productId) }) { Text("Убрать") }
                }
            }
            section("Оплата")
            item {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // Online payment is disabled only while busy. Payment at pickup and both
                    // courier methods depend on their flags from the state. A disabled option can
                    // still look selected if state.payment already holds it.
                    listOf(
                        Triple(PaymentMethod.ONLINE, "Онлайн", !state.isBusy),
                        Triple(PaymentMethod.PICKUP, "При получении", state.pickupPaymentEnabled),
                        Triple(PaymentMethod.CASH_COURIER, "Наличными курьеру", state.courierPaymentEnabled),
                        Triple(PaymentMethod.CARD_COURIER, "Картой курьеру", state.courierPaymentEnabled),
                    ).forEach { (method, label, enabled) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(state.payment == method, { vm.onPaymentChange(method) }, enabled = enabled)
                            Text(label, color = if (enabled) FreeCourierColors.textPrimary else FreeCourierColors.textHint)
                        }
                    }
                    OutlinedTextField(state.comment, vm::onCommentChange, Modifier.fillMaxWidth(), label = { Text("Комментарий") })
                }
            }
            item {
                Column(Modifier.padding(16.dp)) {
                    Text("Товары: ${state.subtotal} ₽")
                    // The delivery fee line appears only for delivery, and the total is shown as
                    // state.total without a unit.
                    if (state.isDelivery) Text("Доставка: ${state.deliveryFee} кр.")
                    Text("Итого: ${state.total}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // Submitting is blocked while a request is running or the context is still
                    // loading.
                    Button(onClick = vm::submitOrder, enabled = !state.isBusy && !state.isContextLoading, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.food_seller_create_order))
                    }
                    OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Отмена") }
                }
            }
        }
    }
}

private fun LazyListScope.section(title: String) {
    item { Text(title, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp) }
}

/** A zone's title, or its number when the zone has none. */
internal fun zoneTitle(zone: CourierDeliveryZoneDto): String = zone.title?.takeIf { it.isNotBlank() } ?: "Зона #${zone.id}"
