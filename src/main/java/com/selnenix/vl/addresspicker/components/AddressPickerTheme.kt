/*
 * Runs address-picker content inside CourierCabinetTheme, so picker screens share the courier
 * theme.
 */
package com.selnenix.vl.addresspicker.components

import androidx.compose.runtime.Composable
import com.selnenix.vl.courier.components.CourierCabinetTheme

@Composable
internal fun AddressPickerTheme(content: @Composable () -> Unit) {
    CourierCabinetTheme(content = content)
}
