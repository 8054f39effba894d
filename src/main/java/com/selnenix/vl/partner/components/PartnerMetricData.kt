/*
 * Holds one metric's label, value text, optional meta text and a tint that defaults to white.
 */
package com.selnenix.vl.partner.components

import androidx.compose.ui.graphics.Color

data class PartnerMetricData(
    val label: String,
    val value: String,
    val meta: String? = null,
    val tint: Color = Color.White
)
