/*
 * Supplies fixed Russian texts for buttons on the delivery detail screen. Each is a RowScope
 * extension, so it can be called only inside a Row content lambda, such as a Button's.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ConfirmCashReceiptButtonText() {
    Text("Подтвердить получение наличных")
}

@Composable
fun RowScope.CashNotReceivedText() {
    Text("Наличные не получены")
}

@Composable
fun RowScope.ChatWithCourierButtonText() {
    Text("Чат с курьером")
}

@Composable
fun RowScope.ChangeTimeButtonText() {
    Text("Изменить время")
}

@Composable
fun RowScope.OpenOrderButtonText() {
    Text("Открыть заказ")
}
