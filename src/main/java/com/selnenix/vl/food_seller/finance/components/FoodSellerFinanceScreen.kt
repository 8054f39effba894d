/*
 * Shows an organization's finance summary and operation list, drawn from whichever of three states
 * the view model exposes: loading, error or content. The error state offers a retry that calls the
 * view model's load again. The content state is one lazy list: an optional summary card first,
 * then one row per operation, or a placeholder line when there are none. Everything is inside the
 * storefront theme, so its colours apply to the whole screen.
 */
package com.selnenix.vl.food_seller.finance.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnenix.vl.food_seller.finance.FoodSellerFinanceUiState
import com.selnenix.vl.food_seller.finance.FoodSellerFinanceViewModel
import com.selnenix.vl.food_seller.storefront.components.StorefrontTheme
import com.selnenix.vl.ui.KupolTopBar

/** The organization's balance, credit and debt on top, then its operations, newest first. */
@Composable
fun FoodSellerFinanceScreen(vm: FoodSellerFinanceViewModel, onBack: () -> Unit) {
    // Collected as Compose state so each emission of uiState rebuilds the matching branch below.
    val state by vm.uiState.collectAsState()
    StorefrontTheme {
        Scaffold(topBar = { KupolTopBar(title = "Финансы", onBack = onBack) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Binding the state to s lets the Error and Content branches read their fields
                // without casts.
                when (val s = state) {
                    FoodSellerFinanceUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    is FoodSellerFinanceUiState.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.message, color = MaterialTheme.colorScheme.error)
                        // The retry button calls vm.load directly, so retrying is whatever a fresh
                        // load does in the view model.
                        Button(onClick = vm::load) { Text("Повторить") }
                    }
                    is FoodSellerFinanceUiState.Content -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null finance object only drops the summary card; the operations are
                        // still listed below it.
                        s.finance?.let { f ->
                            item {
                                Card(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(16.dp)) {
                                        Text("Баланс: ${f.tokens} кристаллов", style = MaterialTheme.typography.titleMedium)
                                        // Credit limit and debt appear only when postpay is
                                        // enabled; otherwise the card shows just the balance and
                                        // the amount available for services.
                                        if (f.postpayEnabled) {
                                            Text("Кредитный лимит: ${f.postpayLimit}")
                                            Text("Долг: ${f.postpayDebt}")
                                        }
                                        Text("Доступно для услуг: ${f.totalAvailableForOrgServices}")
                                    }
                                }
                            }
                        }
                        // The placeholder is added as its own list item, and items() below then
                        // adds nothing for an empty list.
                        if (s.ops.isEmpty()) item { Text("Операций пока нет", Modifier.padding(vertical = 24.dp)) }
                        // Keys come from operation ids, so Compose keeps each row's identity
                        // across updates; LazyColumn rejects duplicate keys, so ids must be unique
                        // within ops.
                        items(s.ops, key = { it.id }) { op ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The weighted column takes all width left over after the amount,
                                // so long descriptions wrap instead of pushing the amount off the
                                // row.
                                Column(Modifier.weight(1f)) {
                                    Text(op.description, fontWeight = FontWeight.SemiBold)
                                    // The second line joins date, time and the debt after the
                                    // operation, all as the strings given on the operation.
                                    Text("${op.date} ${op.time} · ${op.debtAfter}", style = MaterialTheme.typography.bodySmall)
                                }
                                // Charges use the error colour and everything else uses the
                                // primary colour; the amount text itself is shown as given.
                                Text(op.amount, color = if (op.isCharge) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
            }
        }
    }
}
