package com.selnenix.vl.food_customer.order_detail.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailUiState
import com.selnenix.vl.food_customer.order_detail.FoodCustomerOrderDetailViewModel
import com.selnenix.vl.food_customer.shared.DeliveryStatusChip
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.FoodCostRow
import com.selnenix.vl.food_customer.shared.FoodCustomerTheme
import com.selnenix.vl.food_customer.shared.FoodDivider
import com.selnenix.vl.food_customer.shared.FoodErrorState
import com.selnenix.vl.food_customer.shared.FoodLoadingBox
import com.selnenix.vl.food_customer.shared.FoodMessageDialog
import com.selnenix.vl.food_customer.shared.FoodMessageDialogState
import com.selnenix.vl.food_customer.shared.FoodSectionHeader
import com.selnenix.vl.food_customer.shared.FoodTopBar
import com.selnenix.vl.food_customer.shared.OrderStatusBadge
import com.selnenix.vl.food_customer.shared.OrderStatusStepper
import com.selnenix.vl.ordercall.components.OrderCallCard

/**
 * Заказ покупателя: статус и шаги, доставка, состав и суммы, звонок через сервис, чат
 * с заведением и отмена (пока заказ новый или принят).
 */
@Composable
fun FoodCustomerOrderDetailScreen(
    viewModel: FoodCustomerOrderDetailViewModel,
    onBack: () -> Unit,
    onOpenChat: (Int) -> Unit,
) {
    val uiState by viewModel.uiState.collectAsState()
    val callState by viewModel.orderCall.state.collectAsState()
    var confirmCancel by remember { mutableStateOf(false) }
    FoodCustomerTheme {
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            FoodTopBar(
                title = (uiState as? FoodCustomerOrderDetailUiState.Content)?.order?.let { "Заказ ${it.publicCode}" } ?: "Заказ",
                onBack = onBack,
                actions = { IconButton(onClick = viewModel::refresh) { Icon(Icons.Outlined.Refresh, contentDescription = null) } },
            )
            when (val state = uiState) {
                FoodCustomerOrderDetailUiState.Loading -> FoodLoadingBox()
                is FoodCustomerOrderDetailUiState.Error -> FoodErrorState(state.message, onRetry = viewModel::refresh)
                is FoodCustomerOrderDetailUiState.Content -> {
                    val order = state.order
                    if (state.isRefreshing || state.isCancelling) LinearProgressIndicator(Modifier.fillMaxWidth())
                    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OrderStatusBadge(order.status)
                                if (order.fulfillmentMethod == "delivery") DeliveryStatusChip(order.deliveryStatus)
                            }
                        }
                        item { OrderStatusStepper(order.status, Modifier.fillMaxWidth()) }
                        state.statusMessage?.let { message -> item { Text(message, color = FoodColors.brand) } }
                        item { OrderCallCard(state = callState, onCall = viewModel::startOrderCall) }
                        item {
                            Column {
                                FoodSectionHeader(if (order.fulfillmentMethod == "delivery") "Доставка" else "Самовывоз")
                                order.deliveryAddress?.takeIf { it.isNotBlank() }?.let { Text(it, color = FoodColors.textSecondary) }
                                order.comment?.takeIf { it.isNotBlank() }?.let { Text("Комментарий: $it", color = FoodColors.textSecondary) }
                            }
                        }
                        item { FoodSectionHeader("Состав") }
                        order.items.forEach { line ->
                            item {
                                FoodCostRow(
                                    label = "${line.productName}${line.variantName?.let { ", $it" } ?: ""} × ${line.quantity}",
                                    value = "${line.lineTotal} ₽",
                                )
                            }
                        }
                        item { FoodDivider() }
                        item {
                            Column {
                                order.money?.takeIf { it.customerDeliveryAmount > 0 }?.let { FoodCostRow("Доставка", "${it.customerDeliveryAmount} ₽") }
                                FoodCostRow("Итого", "${order.money?.customerTotalAmount ?: order.totalAmount} ₽")
                            }
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(onClick = { onOpenChat(order.id) }) { Text("Чат") }
                                if (order.status.trim().lowercase() in setOf("new", "accepted")) {
                                    OutlinedButton(onClick = { confirmCancel = true }, enabled = !state.isCancelling) { Text("Отменить заказ") }
                                }
                            }
                        }
                    }
                }
            }
            if (confirmCancel) {
                FoodMessageDialog(
                    state = FoodMessageDialogState(
                        title = "Отменить заказ?",
                        message = "Заведение получит отмену сразу.",
                        positiveLabel = "Отменить",
                        negativeLabel = "Не отменять",
                        onPositive = viewModel::cancelOrder,
                    ),
                    onDismiss = { confirmCancel = false },
                )
            }
        }
    }
}
