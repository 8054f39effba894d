/*
 * Applies the courier cabinet theme to the given content and adds nothing of its own.
 */
package com.selnenix.vl.errands.components

import androidx.compose.runtime.Composable

import com.selnenix.vl.courier.components.CourierCabinetTheme

@Composable
fun ErrandsTheme(content: @Composable () -> Unit) {
    CourierCabinetTheme(content)
}
