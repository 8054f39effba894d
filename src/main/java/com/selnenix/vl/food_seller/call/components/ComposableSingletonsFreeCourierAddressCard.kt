/*
 * Supplies the fixed labels and icons for the delivery-address card as lambdas created once when
 * the object initializes and reused on every read. The text-field slots take plain lambdas. The
 * two point buttons take RowScope lambdas so they fit button content. The edit and map icons share
 * FreeCourierColors.primaryBlue and a 20 dp size.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static composable content used by FreeCourierAddressCard.
 */
internal object ComposableSingletonsFreeCourierAddressCard {

    val addressLabel: @Composable () -> Unit = {
        Text("Адрес доставки")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    val addressLeadingIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Apartment,
            null,
            Modifier.size(18.dp),
        )
    }

    /**
     * This icon has a description, so screen readers announce it as "Edit address".
     */
    val editAddressIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Edit,
            "Редактировать адрес",
            Modifier.size(20.dp),
            tint = FreeCourierColors.primaryBlue,
        )
    }

    val pickOnMapIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.LocationOn,
            "Выбрать на карте",
            Modifier.size(20.dp),
            tint = FreeCourierColors.primaryBlue,
        )
    }

    /**
     * The label text means "the point is correct". It pairs with removePointLabel, and both use 12
     * sp SemiBold.
     */
    val confirmPointLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Точка верна",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    val removePointLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Убрать точку",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
