package com.selnenix.vl.food_customer.orders.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.FoodCustomerOrderSummaryDto
import com.selnenix.vl.food_customer.shared.FoodColors
import com.selnenix.vl.food_customer.shared.OrderStatusBadge
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Строка списка заказов: номер, заведение, статус, сумма и время создания в часовом поясе
 * города заказа (или города профиля, если у заказа его нет).
 */
@Composable
fun OrderSummaryCard(
    order: FoodCustomerOrderSummaryDto,
    fallbackTimezone: String?,
    onOpen: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Заказ ${order.publicCode}", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = FoodColors.textPrimary)
            OrderStatusBadge(order.status)
        }
        order.storefrontTitle?.takeIf { it.isNotBlank() }?.let { Text(it, color = FoodColors.textSecondary, style = MaterialTheme.typography.bodySmall) }
        Row {
            Text("${order.money?.customerTotalAmount ?: order.totalAmount} ₽", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
            Text(createdLabel(order.createdAt, order.serviceCityTimezone ?: fallbackTimezone), color = FoodColors.textHint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

private val createdFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")

private fun createdLabel(createdAt: String?, timezone: String?): String {
    val instant = createdAt?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() } ?: return ""
    val zone = timezone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
    return instant.atZoneSameInstant(zone).format(createdFormatter)
}
