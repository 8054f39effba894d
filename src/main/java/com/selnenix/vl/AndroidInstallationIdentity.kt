package com.selnenix.vl

import android.content.Context

object AndroidInstallationIdentity {
    private const val PREFS_NAME = "selnenix_mobile"

    private const val KEY_DEVICE_ID = "device_id"

    fun getOrCreate(context: Context): String {
        val prefs = context
            .applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The id is stored under device_id in the selnenix_mobile file, separate from telemetry
        // state.
        val repository = InstallationIdRepository(
            read = { prefs.getString(KEY_DEVICE_ID, null) },
            write = { id ->
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            },
        )
        return repository.getOrCreate()
    }
}
