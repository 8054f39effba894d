/*
 * Keeps ARGB colors as Int constants that Color(Int) accepts; the theme's outline roles use both
 * hint values.
 */
package com.selnenix.vl.courier.components

internal object CourierIndicatorPalette {
    /**
     * Hex literals this large are Long in Kotlin, so toInt keeps the low 32 bits as a negative
     * Int.
     */
    const val LIGHT_INFO_TEXT = 0xFF1D4ED8.toInt()
    const val LIGHT_HINT = 0xFF5F6B7C.toInt()

    const val DARK_INFO_TEXT = 0xFF93C5FD.toInt()
    const val DARK_HINT = 0xFF8A919B.toInt()

    const val LIGHT_SCREEN = 0xFFF4F7FB.toInt()
    const val LIGHT_SURFACE = 0xFFFFFFFF.toInt()
    const val LIGHT_SUCCESS_TEXT = 0xFF166534.toInt()
    const val LIGHT_WARNING_TEXT = 0xFF92400E.toInt()
    const val LIGHT_ERROR_TEXT = 0xFFB42318.toInt()

    const val DARK_SURFACE = 0xFF12181E.toInt()
    const val DARK_SUCCESS_TEXT = 0xFF6EE7B7.toInt()
    const val DARK_WARNING_TEXT = 0xFFFBD27A.toInt()
    const val DARK_ERROR_TEXT = 0xFFFFB4AB.toInt()
}
