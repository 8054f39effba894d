/*
 * Label for a reason field, stating in Russian a three-character minimum.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ReasonLabel() {
    Text("Причина (мин. 3 символа)")
}
