/*
 * Theme choices, each with the string used to save it.
 */
package com.selnenix.vl

enum class ThemeMode(val storageValue: String) {
    AUTO("auto"),
    LIGHT("light"),
    DARK("dark");

    companion object {
        /**
         * Null or unmatched input gives AUTO; matching is case-sensitive.
         */
        fun fromStorage(value: String?): ThemeMode = entries.firstOrNull { it.storageValue == value } ?: AUTO
    }
}
