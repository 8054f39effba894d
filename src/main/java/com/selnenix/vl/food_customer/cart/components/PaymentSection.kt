/*
 * Renders the cart's payment choices as a column of selectable rows, one for each allowed method
 * key in the cart content state. PaymentSection maps each known key to a label resource and an
 * icon, then hands drawing to PaymentOption. PaymentOption marks its row selected when the key
 * equals content.paymentMethod and sends the raw key back through onSelectPayment. No selection
 * state is held here, so the highlight moves only after the caller supplies updated content.
 */
package com.selnenix.vl.food_customer.cart.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.selnenix.vl.R
import com.selnenix.vl.food_customer.cart.FoodCustomerCartUiState
import com.selnenix.vl.food_customer.shared.FoodOptionRow

@Composable
fun PaymentSection(
    content: FoodCustomerCartUiState.Content,
    onSelectPayment: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val allowedPayments = content.allowedPayments
    Column(modifier = modifier) {
        // Rows appear in the order of allowedPayments; a key not listed in the when below renders
        // nothing.
        allowedPayments.forEach { method ->
            when (method) {
                "pay_on_pickup" -> PaymentOption(content, method, R.string.food_customer_payment_on_pickup, Icons.Filled.Storefront, onSelectPayment)
                "cash_courier" -> PaymentOption(content, method, R.string.food_customer_payment_cash_courier, Icons.Filled.Payments, onSelectPayment)
                "card_courier" -> PaymentOption(content, method, R.string.food_customer_payment_card_courier, Icons.Filled.CreditCard, onSelectPayment)
                "online_transfer" -> PaymentOption(content, method, R.string.food_customer_payment_online_transfer, Icons.Filled.Payments, onSelectPayment)
                "wallet" -> PaymentOption(content, method, R.string.food_customer_payment_wallet, null, onSelectPayment)
            }
        }
        // This message depends only on the list being empty; a list holding only unrecognised keys
        // leaves the column blank.
        if (allowedPayments.isEmpty()) {
            Text(
                "Для этого заказа нет доступных способов оплаты",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Selection is a plain string comparison: with paymentMethod "wallet", only the wallet row is
 * highlighted, and a value matching no row highlights none.
 */
@Composable
private fun PaymentOption(
    content: FoodCustomerCartUiState.Content,
    method: String,
    labelRes: Int,
    icon: ImageVector?,
    onSelectPayment: (String) -> Unit
) {
    val label = stringResource(labelRes)
    FoodOptionRow(
        title = label,
        selected = content.paymentMethod == method,
        onClick = { onSelectPayment(method) },
        leadingIcon = icon
    )
}
