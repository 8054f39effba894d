/*
 * Draws the order-detail bottom sheets. A host picks which sheet to show from content.activeSheet
 * and wraps it in a scrim with a bottom panel. Each sheet reads only what it needs from the
 * content state and reports choices through the host's callbacks. Only a few values stay local:
 * courier type, ETA and cancel reason, kept until the user confirms. The shared helpers give the
 * sheets the same title, row, and 15/30/45/60-minute chips.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.FoodSellerProductDto
import com.selnenix.vl.R
import com.selnenix.vl.food_seller.orderdetail.FoodSellerOrderDetailUiState
import com.selnenix.vl.food_seller.orderdetail.OrderDetailSheet
import java.time.LocalDateTime

/**
 * Draws the sheet named by content.activeSheet over the screen: a scrim that closes it on tap and
 * a panel at the bottom. Times are picked as "in N minutes" on the device clock and handed on as
 * year, month (1-based), day, hour and minute, the form the view model builds its ISO time from.
 */
@Composable
internal fun OrderDetailSheetHost(
    content: FoodSellerOrderDetailUiState.Content,
    onDismiss: () -> Unit,
    onStatusSelected: (String) -> Unit,
    onStartDeliveryConfirmed: (String, Int, Int, Int, Int, Int) -> Unit,
    onReadyAtPicked: (Int, Int, Int, Int, Int) -> Unit,
    onReadyAtCleared: () -> Unit,
    onItemAdded: (FoodSellerProductDto, Int) -> Unit,
    onItemQtyChange: (Int, Int) -> Unit,
    onItemRemoved: (Int) -> Unit,
    onCancelConfirmed: (String) -> Unit,
) {
    // With no active sheet the host draws nothing at all, not even the scrim.
    val sheet = content.activeSheet ?: return
    // A null indication means tapping the scrim shows no ripple; any tap outside the panel
    // dismisses.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty clickable swallows taps on the panel, so they do not fall through to the scrim
        // and close the sheet.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .clickable(remember { MutableInteractionSource() }, null) {},
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            color = OrderDetailColors.cardBackground,
        ) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // Every OrderDetailSheet value has a branch, so a new sheet type needs a case
                // here.
                when (sheet) {
                    OrderDetailSheet.Status -> StatusSheet(content, onStatusSelected)
                    OrderDetailSheet.CourierType -> CourierTypeSheet(onStartDeliveryConfirmed)
                    OrderDetailSheet.ReadyAt -> ReadyAtSheet(onReadyAtPicked, onReadyAtCleared)
                    OrderDetailSheet.ItemsEditor -> ItemsEditorSheet(content, onItemAdded, onItemQtyChange, onItemRemoved, onDismiss)
                    OrderDetailSheet.History -> HistorySheet(content, onDismiss)
                    OrderDetailSheet.CancelReason -> CancelReasonSheet(onCancelConfirmed)
                }
            }
        }
    }
}

/**
 * Lists the status options from state, highlighting the one whose key matches selectedStatusKey,
 * and reports the tapped option's key.
 */
@Composable
private fun StatusSheet(content: FoodSellerOrderDetailUiState.Content, onStatusSelected: (String) -> Unit) {
    SheetTitle(stringResource(R.string.food_seller_order_status_picker))
    content.statusOptions.forEach { option ->
        SheetRow(option.label, selected = option.key == content.selectedStatusKey) { onStatusSelected(option.key) }
    }
}

@Composable
private fun CourierTypeSheet(onStartDeliveryConfirmed: (String, Int, Int, Int, Int, Int) -> Unit) {
    // Local choices start at foot and 30 minutes each time this sheet enters composition; they
    // reach the view model only on confirm.
    var courierType by remember { mutableStateOf("foot") }
    var etaMinutes by remember { mutableIntStateOf(30) }
    SheetTitle(stringResource(R.string.food_seller_order_action_start_delivery))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(courierType == "foot", { courierType = "foot" }, { Text(stringResource(R.string.courier_type_foot)) })
        FilterChip(courierType == "car", { courierType = "car" }, { Text(stringResource(R.string.courier_type_car)) })
    }
    Text("Курьер заберёт заказ через", color = OrderDetailColors.textSecondary, fontSize = 13.sp)
    MinutesChips(etaMinutes) { etaMinutes = it }
    Button(
        onClick = { LocalDateTime.now().plusMinutes(etaMinutes.toLong()).let { onStartDeliveryConfirmed(courierType, it.year, it.monthValue, it.dayOfMonth, it.hour, it.minute) } },
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsOrderDetailSheetsKt.startDeliveryButtonContent,
    )
}

/**
 * Each chip sends its time right away, with no confirm step; the chips get null, so none is
 * highlighted.
 */
@Composable
private fun ReadyAtSheet(onReadyAtPicked: (Int, Int, Int, Int, Int) -> Unit, onReadyAtCleared: () -> Unit) {
    SheetTitle(stringResource(R.string.food_seller_order_ready_at))
    MinutesChips(null) { minutes ->
        LocalDateTime.now().plusMinutes(minutes.toLong()).let { onReadyAtPicked(it.year, it.monthValue, it.dayOfMonth, it.hour, it.minute) }
    }
    // Clearing is a separate callback, so the view model can tell "no ready time" apart from a
    // picked one.
    OutlinedButton(onClick = onReadyAtCleared, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsOrderDetailSheetsKt.clearButtonContent)
}

@Composable
private fun ItemsEditorSheet(
    content: FoodSellerOrderDetailUiState.Content,
    onItemAdded: (FoodSellerProductDto, Int) -> Unit,
    onItemQtyChange: (Int, Int) -> Unit,
    onItemRemoved: (Int) -> Unit,
    onDone: () -> Unit,
) {
    SheetTitle(stringResource(R.string.food_seller_order_edit_items))
    content.items.forEach { item ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("${item.productName} × ${item.quantity}", Modifier.weight(1f), color = OrderDetailColors.textPrimary)
            // The new absolute quantity is sent, not a change, and it is the current quantity
            // minus or plus one.
            TextButton(onClick = { onItemQtyChange(item.productId, item.quantity - 1) }) { Text("−") }
            TextButton(onClick = { onItemQtyChange(item.productId, item.quantity + 1) }) { Text("+") }
            // Items are addressed by productId, both for quantity changes and for removal.
            TextButton(onClick = { onItemRemoved(item.productId) }) { Text("Убрать") }
        }
    }
    // The add section is hidden when there are no products to add.
    if (content.availableProducts.isNotEmpty()) {
        Text("Добавить", color = OrderDetailColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        content.availableProducts.forEach { product ->
            SheetRow("${product.name} · ${product.price} ₽", selected = false) { onItemAdded(product, 1) }
        }
    }
    // Done just dismisses the sheet, since each edit was already sent when it was made.
    Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsOrderDetailSheetsKt.doneButtonContent)
}

@Composable
private fun HistorySheet(content: FoodSellerOrderDetailUiState.Content, onDone: () -> Unit) {
    SheetTitle("История изменений")
    // The empty-state hint is drawn above the loop, which then draws nothing.
    if (content.events.isEmpty()) SectionHint(stringResource(R.string.food_seller_order_no_events))
    content.events.forEach { event ->
        Column(Modifier.padding(vertical = 6.dp)) {
            Text(event.title, color = OrderDetailColors.textPrimary, fontWeight = FontWeight.SemiBold)
            // Blank details are skipped, while the title and meta lines are always drawn.
            if (event.details.isNotBlank()) Text(event.details, color = OrderDetailColors.textSecondary, fontSize = 13.sp)
            Text(event.meta, color = OrderDetailColors.textHint, fontSize = 12.sp)
        }
    }
    Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsOrderDetailSheetsKt.doneButtonContent)
}

@Composable
private fun CancelReasonSheet(onCancelConfirmed: (String) -> Unit) {
    // Presets and free text share this one value, so a tapped preset fills the field and can then
    // be edited.
    var reason by remember { mutableStateOf("") }
    SheetTitle("Причина отмены")
    listOf("Нет в наличии", "Не успеваем приготовить", "Клиент попросил отменить").forEach { preset ->
        SheetRow(preset, selected = reason == preset) { reason = preset }
    }
    OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), placeholder = { Text("Своя причина") })
    // The trimmed reason is sent, and the button stays disabled until the text has a non-space
    // character.
    Button(onClick = { onCancelConfirmed(reason.trim()) }, enabled = reason.isNotBlank(), modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(stringResource(R.string.food_seller_order_action_cancel))
    }
}

@Composable
private fun MinutesChips(selected: Int?, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(15, 30, 45, 60).forEach { minutes ->
            FilterChip(selected == minutes, { onPick(minutes) }, { Text("$minutes мин") })
        }
    }
}

@Composable
private fun SheetTitle(text: String) {
    Text(text, color = OrderDetailColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
private fun SheetRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        color = if (selected) OrderDetailColors.info else OrderDetailColors.textPrimary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}
