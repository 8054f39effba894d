/*
 * Groups a status's foreground, background and stripe colors for drawing.
 */
package com.selnenix.vl.kpp.components

import androidx.compose.ui.graphics.Color

internal data class KppStatusVisual(val fg: Color, val bg: Color, val stripe: Color)
