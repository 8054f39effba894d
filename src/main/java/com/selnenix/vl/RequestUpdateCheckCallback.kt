/*
 * Handles an update check's outcome on the UI thread, clearing the in-flight and pending push
 * flags on every path. With no update it resets the home update state and resumes startup unless
 * opened from a push. With an update it stores the result, sets the home update label, starts
 * preparing the APK and shows the startup update dialog.
 */
package com.selnenix.vl

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.selnenix.vl.home.HomeUpdateUiState

internal class RequestUpdateCheckCallback(
    private val activity: MainActivity,
    private val openedFromPush: Boolean,
    private val savedInstanceState: Bundle?
) : UpdateChecker.Callback {

    override fun onSuccess(result: UpdateCheckResult) {
        activity.runOnUiThread {
            activity.updateCheckInFlight = false
            // A check counts as explicit if a push flow was pending or the activity was opened
            // from a push; only explicit checks show a toast.
            val explicitRequested = activity.pendingPushUpdateFlow || openedFromPush
            activity.pendingPushUpdateFlow = false
            if (!result.available) {
                activity.currentUpdateResult = null
                activity.homeUpdateUiState.value = HomeUpdateUiState()
                activity.apkUpdater.clearIfCurrentVersion(activity.currentVersionCode)
                if (explicitRequested) Toast.makeText(
                    activity,
                    "Установлена актуальная версия приложения",
                    Toast.LENGTH_SHORT
                ).show()
                // Startup resumes here only for launches not opened from a push.
                if (!openedFromPush) activity.continueStartup(savedInstanceState)
                return@runOnUiThread
            }
            activity.currentUpdateResult = result
            activity.homeUpdateUiState.value =
                HomeUpdateUiState("Обновить")
            // requireNotNull throws if the URL or checksum is missing; that and any failure from
            // prepareUpdate become an error state instead of escaping.
            runCatching {
                activity.apkUpdater.prepareUpdate(
                    requireNotNull(result.apkUrl),
                    requireNotNull(result.sha256),
                    result.latestVersionCode,
                    true
                )
            }.onFailure {
                activity.applyApkUpdateState(
                    ApkUpdateState.Error(it.message ?: "Ошибка загрузки обновления")
                )
            }
            // Runs even when preparing the download failed.
            activity.showStartupUpdateDialog(result, savedInstanceState)
        }
    }

    override fun onError(message: String) {
        Log.w("Updater", "Update check failed: $message")
        activity.runOnUiThread {
            activity.updateCheckInFlight = false
            val explicitRequested = activity.pendingPushUpdateFlow || openedFromPush
            activity.pendingPushUpdateFlow = false
            if (explicitRequested) Toast.makeText(
                activity,
                "Не удалось проверить обновление",
                Toast.LENGTH_SHORT
            ).show()
            // As in onSuccess, a failed check still lets a non-push launch continue.
            if (!openedFromPush) activity.continueStartup(savedInstanceState)
        }
    }
}
