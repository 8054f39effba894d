/*
 * Provides labels and leading icons for the recipient phone and name fields, each as a lambda
 * built once in the object and reused. Both pairs follow the same pattern: a plain text label and
 * an 18 dp icon with no description.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static composable content used by FreeCourierRecipientCard.
 */
internal object ComposableSingletonsFreeCourierRecipientCard {

    val phoneLabel: @Composable () -> Unit = {
        Text("Телефон получателя")
    }

    /**
     * The icon is decorative, since the null description keeps accessibility services from reading
     * it.
     */
    val phoneLeadingIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Phone,
            null,
            Modifier.size(18.dp),
        )
    }

    val nameLabel: @Composable () -> Unit = {
        Text("Имя получателя")
    }

    val nameLeadingIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Person,
            null,
            Modifier.size(18.dp),
        )
    }
}
