/*
 * Holds the label and the landmark-hint placeholder for the address comment field as two reusable
 * lambdas created once with the object.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable content used by FreeCourierDeliveryDetails.
 */
internal object ComposableSingletonsFreeCourierDeliveryDetails {

    val addressCommentLabel: @Composable () -> Unit = {
        Text("Комментарий к адресу")
    }

    val addressCommentPlaceholder: @Composable () -> Unit = {
        Text("Как вас найти, ориентир")
    }
}
