/*
 * Provides the comment field's label, placeholder and decorative chat icon as lambdas stored once
 * in an object, so the same instances are passed on every recomposition.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static composable content used by FreeCourierCommentCard.
 */
internal object ComposableSingletonsFreeCourierCommentCard {

    val commentLabel: @Composable () -> Unit = {
        Text("Комментарий для курьера")
    }

    val commentPlaceholder: @Composable () -> Unit = {
        Text("Что забрать, объем, вес, особенности")
    }

    /**
     * The AutoMirrored icon flips in right-to-left layouts. Its null description keeps screen
     * readers from announcing it.
     */
    val commentLeadingIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Chat,
            null,
            Modifier.size(18.dp),
        )
    }
}
