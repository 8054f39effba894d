/*
 * Stateless panels for the seller orders list. Each takes plain values and reports user actions
 * through callbacks, leaving filtering, counting and loading to the caller. The stats card shows
 * three counter strings and a create button, and the search field passes every edit up. The empty
 * state and the placeholder fill the list area when there is nothing to show or while the first
 * load runs.
 */
package com.selnenix.vl.food_seller.orders.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.food_seller.orders.OrderStatsUi

/*
 * Panels of the seller orders screen: counters with the create button, the search field, the
 * empty state and the loading placeholder.
 */

/** Counters of active, overdue and today's orders, with the "create order" button. */
@Composable
fun OrdersStatsCard(stats: OrderStatsUi, onCreateOrder: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(OrdersColors.cardBackground, RoundedCornerShape(18.dp))
            .padding(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The counters arrive as strings in OrderStatsUi. All three chips share the inner
            // surface background and differ only in text colour: primary, error and info.
            StatusChip(stats.active, StatusChipColors(OrdersColors.innerSurface, OrdersColors.textPrimary))
            StatusChip(stats.overdue, StatusChipColors(OrdersColors.innerSurface, OrdersColors.error))
            StatusChip(stats.today, StatusChipColors(OrdersColors.innerSurface, OrdersColors.info))
        }
        Spacer(Modifier.height(10.dp))
        // onCreateOrder is passed straight through, so a tap does nothing else on this screen.
        Button(
            onClick = onCreateOrder,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = OrdersColors.info),
        ) { Text(stringResource(R.string.food_seller_create_order), fontWeight = FontWeight.SemiBold) }
    }
}

/** Search by customer name, phone or order code; the clear icon shows only with a query. */
@Composable
fun OrdersSearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // The field is controlled: it shows query and sends each edit to onQueryChange. The text
    // changes only when the caller feeds the new query back.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        placeholder = ComposableSingletonsOrdersSearchField.searchHint,
        leadingIcon = ComposableSingletonsOrdersSearchField.searchIcon,
        trailingIcon = if (query.isEmpty()) null else {
            { IconButton(onClick = { onQueryChange("") }) { ComposableSingletonsOrdersSearchField.clearIcon() } }
        },
    )
}

@Composable
fun OrdersEmptyState(title: String, hint: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = OrdersColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(hint, color = OrdersColors.textSecondary, fontSize = 14.sp)
    }
}

/** Grey card outlines shown while the first load runs. */
@Composable
fun OrdersShimmer() {
    // Three fixed 96dp boxes stand where cards will appear; their count does not follow the real
    // list size.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(3) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(OrdersColors.imagePlaceholder, RoundedCornerShape(18.dp)),
            )
        }
    }
}
