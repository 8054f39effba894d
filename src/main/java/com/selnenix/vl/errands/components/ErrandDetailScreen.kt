package com.selnenix.vl.errands.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.courier.components.CourierInfoBanner
import com.selnenix.vl.courier.components.CourierPrimaryButton
import com.selnenix.vl.courier.components.CourierSecondaryButton
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandCategory
import com.selnenix.vl.errands.ErrandContactDto
import com.selnenix.vl.errands.ErrandDialog
import com.selnenix.vl.errands.ErrandDto
import com.selnenix.vl.errands.ErrandSettlement
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

/** The courier's next status and the button that moves there. */
private val NEXT_STATUS = mapOf(
    "accepted" to ("to_pickup" to "Еду к отправителю"),
    "to_pickup" to ("at_pickup" to "Я на месте"),
    "at_pickup" to ("picked_up" to "Забрал"),
    "picked_up" to ("to_dropoff" to "Везу получателю"),
    "to_dropoff" to ("completed" to "Доставил"),
)

private val FINAL = setOf("completed", "expired", "canceled_customer", "canceled_courier", "canceled_admin")

/** Detail of the selected errand: what, where, who, the actions of this side and the timeline. */
@Composable
fun ErrandDetailScreen(state: ErrandsUiState, vm: ErrandsViewModel) {
    val e = state.selected ?: return
    val busy = state.creating
    val active = e.status !in FINAL
    // Before pickup an errand may still be canceled.
    val beforePickup = e.status in setOf("published", "accepted", "to_pickup", "at_pickup")
    val purchase = e.purchaseBudgetKopecks?.takeIf { it > 0 }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ErrandDetailScreenLambdas.spacer2Item)
        item {
            CourierSectionCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("${e.rewardKopecks / 100} ₽", style = MaterialTheme.typography.headlineSmall, color = ErrandsColors.accent, fontWeight = FontWeight.ExtraBold)
                    ErrandStatusChip(e.status)
                }
                Spacer(Modifier.height(8.dp))
                Text(e.description, color = ErrandsColors.textPrimary)
                Spacer(Modifier.height(6.dp))
                DetailRow("Категория", ErrandCategory.of(e.category).title + (e.weightKg?.let { ", до $it кг" } ?: "") + (e.size?.let { ", $it" } ?: ""))
                DetailRow("Когда", if (e.timeMode == "asap") "В ближайшее время" else "${formatErrandStamp(e.pickupWindowFrom)} – ${formatErrandStamp(e.pickupWindowTo)}")
                purchase?.let { DetailRow("Покупка", "до ${it / 100} ₽ · ${ErrandSettlement.of(e.purchaseSettlement).title}") }
                e.purchasePaidKopecks?.let { DetailRow("Переведено", "${it / 100} ₽" + if (e.purchasePaymentReceivedAt != null) " · получено курьером" else "") }
                e.cancelReason?.let { DetailRow("Причина отмены", it) }
            }
        }
        item { PointBlock("Откуда", e.pickupAddress, e.pickupInstructions, e.pickupContact) }
        item { PointBlock("Куда", e.dropoffAddress, e.dropoffInstructions, e.dropoffContact) }
        item {
            CourierSectionCard {
                e.customer?.let { DetailRow("Заказчик", "${it.name} · ${it.rating?.label ?: "Нет оценок"}") }
                DetailRow("Курьер", e.courier?.let { "${it.name} · ${it.rating?.label ?: "Нет оценок"}" } ?: "Ищем курьера")
                e.courier?.phone?.takeIf { !state.courierMode }?.let { DetailRow("Телефон курьера", it) }
                e.courierPayment?.takeIf { !state.courierMode }?.let { DetailRow("СБП курьера", listOfNotNull(it.sbpPhone, it.bankName).joinToString(" · ")) }
                if (!state.courierMode && e.status == "published") {
                    e.views?.let { DetailRow("Просмотры", "${it.couriers} курьеров") }
                    if (e.views?.suggestRewardIncrease == true) CourierInfoBanner("Поручение смотрят, но не берут — поднимите оплату", isWarning = true)
                }
            }
        }
        state.courierLocation?.let { point ->
            item {
                CourierInfoBanner(
                    "Курьер " + (point.distanceToTargetM?.let { "в $it м от точки" } ?: "на карте") + " · ${formatErrandStamp(point.recordedAt)}",
                )
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.courierMode) {
                    if (e.status == "published") {
                        state.courierAcceptBlockReason?.let { CourierInfoBanner(it, isWarning = true) }
                        CourierPrimaryButton("Принять · ${e.acceptanceFeeTokens} 💎", vm::accept, enabled = state.courierAcceptBlockReason == null, loading = busy)
                    }
                    NEXT_STATUS[e.status]?.let { (next, label) -> CourierPrimaryButton(label, { vm.status(next) }, loading = busy) }
                    if (e.purchasePaymentSentAt != null && e.purchasePaymentReceivedAt == null) {
                        CourierSecondaryButton("Деньги на покупку получил", remember(vm) { ErrandDetailMarkPaymentReceived(vm) })
                    }
                    if (e.courier != null && active && beforePickup) CourierSecondaryButton("Отказаться", { vm.showDialog(ErrandDialog.CANCEL_COURIER) })
                } else {
                    if (e.status == "published" && state.config?.tariff?.allowRewardIncrease == true) {
                        CourierSecondaryButton("Поднять оплату", { vm.showDialog(ErrandDialog.REWARD) })
                    }
                    if (purchase != null && e.courier != null && e.purchasePaymentSentAt == null && active) {
                        CourierSecondaryButton("Я перевёл деньги на покупку", { vm.showDialog(ErrandDialog.PURCHASE_PAID) })
                    }
                    if (active && beforePickup) CourierSecondaryButton("Отменить поручение", { vm.showDialog(ErrandDialog.CANCEL_CUSTOMER) })
                }
                if (e.courier != null) CourierPrimaryButton("Чат", remember(vm) { ErrandDetailOpenChat(vm) })
                if (e.canReview) CourierSecondaryButton("Оценить", { vm.showDialog(ErrandDialog.RATE) })
                if (e.courier != null && e.disputes.none { it.status == "open" }) CourierSecondaryButton("Открыть спор", { vm.showDialog(ErrandDialog.DISPUTE) })
            }
        }
        if (e.disputes.isNotEmpty() || e.myReview != null || e.incomingReview != null) {
            item {
                CourierSectionCard {
                    e.disputes.forEach { DetailRow("Спор", "${it.reason} · ${if (it.status == "open") "открыт" else it.resolution ?: it.status}") }
                    e.myReview?.let { DetailRow("Ваша оценка", "★ ${it.rating}" + (it.comment?.let { c -> " · $c" } ?: "")) }
                    e.incomingReview?.let { DetailRow("Оценка вам", "★ ${it.rating}" + (it.comment?.let { c -> " · $c" } ?: "")) }
                }
            }
        }
        item {
            CourierSectionCard {
                Text("История", fontWeight = FontWeight.Bold, color = ErrandsColors.textPrimary)
                e.events.forEach { DetailRow(formatErrandStamp(it.createdAt), errandEventLabel(it)) }
            }
        }
        item(content = ErrandDetailScreenLambdas.spacer20Item)
    }
    ErrandDialogs(state, e, vm)
}

@Composable
private fun PointBlock(title: String, address: String, instructions: String?, contact: ErrandContactDto) {
    val clipboard = LocalClipboardManager.current
    CourierSectionCard {
        Text(title, color = ErrandsColors.textSecondary, style = MaterialTheme.typography.labelLarge)
        Text(address, color = ErrandsColors.textPrimary, fontWeight = FontWeight.SemiBold)
        instructions?.takeIf { it.isNotBlank() }?.let { Text(it, color = ErrandsColors.textSecondary) }
        if (!contact.isEmpty) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(listOfNotNull(contact.name, contact.phone).joinToString(" · "), color = ErrandsColors.textPrimary, modifier = Modifier.weight(1f))
                contact.phone?.let { phone -> IconButton(onClick = { clipboard.setText(AnnotatedString(phone)) }, content = ErrandDetailScreenLambdas.copyIcon) }
            }
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = ErrandsColors.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.4f))
        Text(value, color = ErrandsColors.textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(0.6f))
    }
}

/** The open dialog of the detail: a reason, an amount or a rating. */
@Composable
private fun ErrandDialogs(state: ErrandsUiState, e: ErrandDto, vm: ErrandsViewModel) {
    val dialog = state.dialog
    if (dialog == ErrandDialog.NONE) return
    var text by remember(dialog) { mutableStateOf("") }
    var rating by remember(dialog) { mutableIntStateOf(0) }
    val (title, label) = when (dialog) {
        ErrandDialog.CANCEL_CUSTOMER, ErrandDialog.CANCEL_COURIER -> "Отменить поручение?" to "Причина"
        ErrandDialog.DISPUTE -> "Открыть спор" to "Опишите проблему"
        ErrandDialog.REWARD -> "Новая оплата курьеру" to "Сумма, ₽ (сейчас ${e.rewardKopecks / 100})"
        ErrandDialog.PURCHASE_PAID -> "Сколько вы перевели?" to "Сумма, ₽"
        else -> "Оцените ${if (state.courierMode) "заказчика" else "курьера"}" to "Комментарий"
    }
    AlertDialog(
        onDismissRequest = vm::dismissDialog,
        title = { Text(title) },
        text = {
            Column {
                if (dialog == ErrandDialog.RATE) {
                    Row { (1..5).forEach { n -> TextButton(onClick = { rating = n }) { Text(if (n <= rating) "★" else "☆", color = StarActive, style = MaterialTheme.typography.headlineSmall) } } }
                }
                OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text(label) }, modifier = Modifier.fillMaxWidth())
                state.error?.let { Text(it, color = ErrandsColors.errorText, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                when (dialog) {
                    ErrandDialog.CANCEL_CUSTOMER -> vm.cancel(courier = false, reason = text)
                    ErrandDialog.CANCEL_COURIER -> vm.cancel(courier = true, reason = text)
                    ErrandDialog.DISPUTE -> vm.openDispute(text)
                    ErrandDialog.REWARD -> vm.increaseReward(text)
                    ErrandDialog.PURCHASE_PAID -> vm.markPaymentSent(text)
                    else -> vm.submitReview(rating, text)
                }
            }) { Text("Готово") }
        },
        dismissButton = { TextButton(onClick = vm::dismissDialog) { Text("Закрыть") } },
    )
}
