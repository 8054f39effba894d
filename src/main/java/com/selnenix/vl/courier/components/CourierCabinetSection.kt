/*
 * Pairs a string key with the composable content it draws.
 */
package com.selnenix.vl.courier.components

import androidx.compose.runtime.Composable

internal data class Section(
    val key: String,
    val content: @Composable () -> Unit,
)
