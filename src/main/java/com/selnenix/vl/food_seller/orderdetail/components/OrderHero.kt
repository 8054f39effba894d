/*
 * Draws the order detail's header card from the Content state. A gradient-filled rounded column
 * stacks, in order, the status chip with the elapsed time, the customer's name and optional phone,
 * a one-line summary of items, total and payment, and the action buttons. Nothing is held here, so
 * each recomposition redraws from the state it is given. Taps go back to the caller: onCall
 * receives the phone string and onOpenChat receives the order id.
 */
package com.selnenix.vl.food_seller.orderdetail.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.food_seller.orderdetail.FoodSellerOrderDetailUiState

/**
 * Head of the order detail: status, age, customer and totals on the brand gradient, with call
 * and chat buttons. Call shows only with a customer phone, chat only when the order allows it.
 */
@Composable
internal fun OrderHero(
    content: FoodSellerOrderDetailUiState.Content,
    onCall: (String) -> Unit,
    onOpenChat: (Int) -> Unit,
) {
    // Order matters here: the 16/8dp padding comes before the background, so it acts as a margin
    // outside the gradient. The 16dp padding after the background insets the content inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(
                Brush.linearGradient(listOf(OrderDetailColors.gradientStart, OrderDetailColors.gradientMid, OrderDetailColors.gradientEnd)),
                RoundedCornerShape(20.dp),
            )
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip's text comes from the status label and its colours from the status key, so
            // each is looked up separately.
            StatusChip(content.statusLabel, orderStatusChipColors(content.statusKey))
            Text(content.elapsedText, color = OrderDetailColors.onGradient, fontSize = 13.sp)
        }
        Spacer(Modifier.height(10.dp))
        Text(content.customerName, color = OrderDetailColors.onGradient, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // With no phone, this line is skipped and so is the call button below, and the card simply
        // gets shorter.
        content.customerPhone?.let { Text(it, color = OrderDetailColors.onGradient, fontSize = 14.sp) }
        Spacer(Modifier.height(4.dp))
        // The summary is a plain template. For example, 3 items for 1250 gives "3 шт. · 1250 ₽ · "
        // followed by the payment label, printed as the state holds them.
        Text(
            "${content.itemsCount} шт. · ${content.totalAmount} ₽ · ${content.payment.statusLabel}",
            color = OrderDetailColors.onGradient,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val colors = ButtonDefaults.outlinedButtonColors(contentColor = OrderDetailColors.onGradient)
            content.customerPhone?.let { phone ->
                OutlinedButton(onClick = { onCall(phone) }, colors = colors, content = ComposableSingletonsOrderHeroKt.callButtonContent)
            }
            // The chat button sends the order id, not the phone.
            if (content.canChat) {
                OutlinedButton(onClick = { onOpenChat(content.orderId) }, colors = colors, content = ComposableSingletonsOrderHeroKt.chatButtonContent)
            }
        }
    }
}
