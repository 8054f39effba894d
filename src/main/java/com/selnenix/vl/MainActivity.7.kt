/*
 * Turns push-notification extras into typed ids and flags, and runs the startup gate: a
 * maintenance check, then an update check, then either continuing startup or showing an update
 * dialog. Every id parser reads the same way: it tries a plain key and then its
 * "gcm.notification." copy, accepting a typed number first and then a trimmed numeric string. Only
 * positive values are accepted. requestUpdateCheck is the single entry to UpdateChecker and is
 * guarded by updateCheckInFlight. Its callbacks switch back to the UI thread before they touch
 * homeUpdateUiState, currentUpdateResult or the dialog. applyApkUpdateState then maps download
 * progress onto the same home status label.
 */
package com.selnenix.vl

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.selnenix.vl.home.HomeUpdateUiState

/**
 * Reads ids and courier mode from push-notification extras and drives the
 * startup and update-check flow that reacts to the resulting update state.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Must be assigned before requestUpdateCheck runs, because reading an unassigned lateinit
     * property throws.
     */
    private lateinit var updateChecker: UpdateChecker
    /**
     * Compose state, so every write recomposes its readers; the default value (statusLabel null)
     * means no update is being advertised.
     */
    internal val homeUpdateUiState: MutableState<HomeUpdateUiState> = mutableStateOf(HomeUpdateUiState())
    /**
     * Set before a check starts and cleared in each of the three callbacks, so at most one check
     * runs at a time.
     */
    internal var updateCheckInFlight = false
    internal var pendingPushUpdateFlow = false
    private var savedInstanceStateRef: Bundle? = null
    private var lastApkUpdateState: ApkUpdateState? = null
    private var activeUpdateDialog: AlertDialog? = null
    /**
     * Non-null only after onUpdateAvailable; it gates the label mapping in applyApkUpdateState and
     * lets openManualUpdateFlow skip a new network check.
     */
    internal var currentUpdateResult: UpdateCheckResult? = null

    /**
     * Keys are tried in order, so the plain key beats the prefixed one; for example, with a
     * "ride_id" string of " 42 ", getLong yields the default 0, and the trimmed string then parses
     * to 42.
     */
    private fun parsePushRideId(extras: Bundle): Long? {
        val keys = listOf("ride_id", "gcm.notification.ride_id")
        for (key in keys) {
            val fromLong = extras.getLong(key, 0L).takeIf { it > 0L }
            if (fromLong != null) return fromLong
            val fromString = extras.getString(key)?.trim().orEmpty().toLongOrNull()
            if (fromString != null && fromString > 0L) return fromString
        }
        return null
    }

    /**
     * Same lookup as parsePushRideId; a value of 0, a negative value or non-numeric text falls
     * through to the next key, and then to null.
     */
    private fun parsePushResponseId(extras: Bundle): Long? {
        val keys = listOf("response_id", "gcm.notification.response_id")
        for (key in keys) {
            val fromLong = extras.getLong(key, 0L).takeIf { it > 0L }
            if (fromLong != null) return fromLong
            val fromString = extras.getString(key)?.trim().orEmpty().toLongOrNull()
            if (fromString != null && fromString > 0L) return fromString
        }
        return null
    }

    /**
     * Int variant of the same lookup; a string such as "-5" parses but fails the positive check,
     * so the next key is tried.
     */
    private fun parsePushListingId(extras: Bundle): Int? {
        val keys = listOf("listing_id", "gcm.notification.listing_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same Int lookup as parsePushListingId, over the errand keys.
     */
    private fun parsePushErrandId(extras: Bundle): Int? {
        val keys = listOf("errand_id", "gcm.notification.errand_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    // An explicit role decides; without one, only published errands open in courier mode.
    private fun parsePushErrandCourierMode(extras: Bundle, rawType: String?): Boolean {
        // The plain "role" key wins over the prefixed one; trimming and lowercasing make " Courier
        // " match, while any other non-blank role such as "client" gives false even for
        // errand_published.
        val role = (
            extras.getString("role")
                ?: extras.getString("gcm.notification.role")
            )
            ?.trim()
            ?.lowercase()
        return when {
            !role.isNullOrBlank() -> role == "courier"
            rawType == "errand_published" -> true
            else -> false
        }
    }

    /**
     * Same Int lookup as parsePushListingId, over the request keys.
     */
    private fun parsePushRequestId(extras: Bundle): Int? {
        val keys = listOf("request_id", "gcm.notification.request_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Four keys, in order: "order_id" beats "food_order_id", and both beat the prefixed forms.
     */
    private fun parsePushFoodOrderId(extras: Bundle): Int? {
        val keys = listOf(
            "order_id",
            "food_order_id",
            "gcm.notification.order_id",
            "gcm.notification.food_order_id",
        )
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same Int lookup as parsePushListingId, over the organization keys.
     */
    private fun parsePushOrganizationId(extras: Bundle): Int? {
        val keys = listOf("organization_id", "gcm.notification.organization_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same Int lookup as parsePushListingId, over the message keys.
     */
    private fun parsePushMessageId(extras: Bundle): Int? {
        val keys = listOf("message_id", "gcm.notification.message_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Tries the plain keys before the prefixed ones, as parsePushFoodOrderId does.
     */
    private fun parsePushCourierNewsId(extras: Bundle): Int? {
        val keys = listOf(
            "news_id",
            "courier_news_id",
            "gcm.notification.news_id",
            "gcm.notification.courier_news_id",
        )
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * Same four-key order as parsePushCourierNewsId, over the task keys.
     */
    private fun parsePushCourierTaskId(extras: Bundle): Int? {
        val keys = listOf(
            "task_id",
            "courier_task_id",
            "gcm.notification.task_id",
            "gcm.notification.courier_task_id",
        )
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * The clamp runs only after the positive check, so 0 or a missing value still yields null
     * instead of 15; 5 becomes 15 and 1000 becomes 300.
     */
    private fun parsePushOfferTimeoutSeconds(extras: Bundle): Int? {
        val keys = listOf("offer_timeout_seconds", "gcm.notification.offer_timeout_seconds")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt.coerceIn(15, 300)
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString.coerceIn(15, 300)
        }
        return null
    }

    /**
     * Returns the trimmed text without parsing it as a time; a non-string value under these keys
     * reads as null and is skipped.
     */
    private fun parsePushOfferExpiresAt(extras: Bundle): String? {
        val keys = listOf("offer_expires_at", "gcm.notification.offer_expires_at")
        for (key in keys) {
            val raw = extras.getString(key)?.trim().orEmpty()
            if (raw.isNotBlank()) return raw
        }
        return null
    }

    private fun parsePushPostId(extras: Bundle): Int? {
        val keys = listOf("post_id", "gcm.notification.post_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    private fun parsePushCommentId(extras: Bundle): Int? {
        val keys = listOf("comment_id", "gcm.notification.comment_id")
        for (key in keys) {
            val fromInt = extras.getInt(key, 0).takeIf { it > 0 }
            if (fromInt != null) return fromInt
            val fromString = extras.getString(key)?.trim().orEmpty().toIntOrNull()
            if (fromString != null && fromString > 0) return fromString
        }
        return null
    }

    /**
     * The flag is fetched off the main thread and the result is handled on it; only true enters
     * maintenance mode, while false or null goes on to the update gate.
     */
    private fun loadInitialScreen(savedInstanceState: Bundle?) {
        Thread {
            val maintenanceFlag = fetchForceMaintenanceFlag()
            runOnUiThread {
                when (maintenanceFlag) {
                    true -> viewModel.setMaintenanceMode(true)
                    else -> runStartupUpdateGate(savedInstanceState)
                }
            }
        }.start()
    }

    private fun runStartupUpdateGate(savedInstanceState: Bundle?) {
        requestUpdateCheck(savedInstanceState, openedFromPush = false)
    }

    /**
     * Ends the gate by leaving maintenance mode off; applyApkUpdateState also calls it when
     * installation begins.
     */
    internal fun continueStartup(savedInstanceState: Bundle?) {
        viewModel.setMaintenanceMode(false)
    }

    /**
     * Marks the push origin before the check, so an up-to-date result stays silent and a failure
     * shows a toast instead of continuing startup.
     */
    private fun openUpdateFlowFromPush() {
        pendingPushUpdateFlow = true
        requestUpdateCheck(savedInstanceState = null, openedFromPush = true)
    }

    private fun requestUpdateCheck(
        savedInstanceState: Bundle?,
        openedFromPush: Boolean,
    ) {
        // A second call while a check is running is dropped, not queued, so its openedFromPush
        // behaviour never takes effect.
        if (updateCheckInFlight) return
        updateCheckInFlight = true
        val currentVersionCode = getCurrentVersionCode()
        updateChecker.checkForUpdate(
            currentVersionCode = currentVersionCode,
            callback = object : UpdateChecker.Callback {
                override fun onUpToDate() {
                    runOnUiThread {
                        updateCheckInFlight = false
                        clearActiveUpdateDialog()
                        currentUpdateResult = null
                        // Resets only when a label is shown, which avoids a needless state write
                        // and recomposition.
                        if (homeUpdateUiState.value.statusLabel != null) {
                            homeUpdateUiState.value = HomeUpdateUiState()
                        }
                        // A check started from push or by hand has no startup to resume.
                        if (openedFromPush) {
                            // Force check from push: keep flow silent and do nothing.
                        } else {
                            continueStartup(savedInstanceState)
                        }
                    }
                }

                override fun onUpdateAvailable(result: UpdateCheckResult) {
                    runOnUiThread {
                        updateCheckInFlight = false
                        currentUpdateResult = result
                        // The label is set before the dialog, so the home status reflects the
                        // update even if the dialog is dismissed.
                        homeUpdateUiState.value = HomeUpdateUiState(statusLabel = "Обновить")
                        showStartupUpdateDialog(result, savedInstanceState)
                    }
                }

                // On a normal startup, a failed check must not block the app, so startup
                // continues; checks started from push or by hand get a short toast instead.
                override fun onCheckFailed(message: String?) {
                    runOnUiThread {
                        updateCheckInFlight = false
                        if (openedFromPush) {
                            Toast.makeText(
                                this@MainActivity,
                                "Не удалось проверить обновления",
                                Toast.LENGTH_SHORT,
                            ).show()
                        } else {
                            continueStartup(savedInstanceState)
                        }
                    }
                }
            },
        )
    }

    /**
     * Reuses the cached result when there is one. Otherwise it runs a check with
     * openedFromPush=true: an up-to-date answer changes nothing, and a failure only shows a toast.
     */
    private fun openManualUpdateFlow() {
        val result = currentUpdateResult
        if (result == null) {
            requestUpdateCheck(savedInstanceState = null, openedFromPush = true)
            return
        }
        showStartupUpdateDialog(result, null)
    }

    internal fun applyApkUpdateState(state: ApkUpdateState) {
        lastApkUpdateState = state
        // Labels are mapped only while an update is known; without one, the state is still
        // recorded and passed to the dialog.
        if (currentUpdateResult != null) {
            homeUpdateUiState.value = when (state) {
                ApkUpdateState.Idle -> HomeUpdateUiState(statusLabel = "Обновить")
                is ApkUpdateState.Downloading -> HomeUpdateUiState(
                    statusLabel = when {
                        // Waiting for network takes priority over the percentage; for example,
                        // progressPercent 37 with waitingForNetwork false gives the download label
                        // ending in "37%", and a null percent gives the ellipsis label.
                        state.waitingForNetwork -> "Ожидание Wi-Fi"
                        state.progressPercent != null -> "Скачивание ${state.progressPercent}%"
                        else -> "Скачивание…"
                    },
                    progressPercent = state.progressPercent,
                    waitingForNetwork = state.waitingForNetwork,
                )
                ApkUpdateState.Verifying -> HomeUpdateUiState(statusLabel = "Проверка…", waitingForNetwork = false)
                ApkUpdateState.Ready -> HomeUpdateUiState(statusLabel = "Установить")
                ApkUpdateState.Installing -> HomeUpdateUiState(statusLabel = "Установка…", waitingForNetwork = false)
                is ApkUpdateState.Error -> HomeUpdateUiState(statusLabel = "Повторить")
            }
        }
        // Runs for every state, whether or not an update result is cached.
        updateActiveDialogForState(state)
        // Once installation starts, the dialog is closed and startup continues using
        // savedInstanceStateRef.
        if (state is ApkUpdateState.Installing) {
            activeUpdateDialog?.dismiss()
            clearActiveUpdateDialog()
            continueStartup(savedInstanceStateRef)
        }
    }
}
