/*
 * Stores the chosen ThemeMode in private shared preferences and hands it to AppCompatDelegate as
 * the process-wide night mode. set saves the mode and then applies it. applyFromStorage reapplies
 * whatever value was saved.
 */
package com.selnenix.vl

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

object ThemePreference {

    private const val PREFS = "app_theme_prefs"
    private const val KEY_MODE = "theme_mode"

    fun get(context: Context): ThemeMode {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The value is null when nothing has been saved yet; ThemeMode.fromStorage decides what
        // that maps to.
        return ThemeMode.fromStorage(prefs.getString(KEY_MODE, null))
    }

    fun set(context: Context, mode: ThemeMode) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.storageValue)
            .apply()
        // The mode takes effect right away, even though apply() writes the preference
        // asynchronously.
        apply(mode)
    }

    fun apply(mode: ThemeMode) {
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                ThemeMode.AUTO -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            }
        )
    }

    fun applyFromStorage(context: Context) {
        apply(get(context))
    }
}
