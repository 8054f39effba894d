/*
 * Provides the white back-arrow icon used on the delivery tracking screen.
 */
package com.selnenix.vl.food_seller.deliveries.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.selnenix.vl.R

@Composable
fun BackButtonIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts. Its spoken description comes from
    // the back_button string resource, so it follows the device locale.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back_button),
        tint = Color.White
    )
}
