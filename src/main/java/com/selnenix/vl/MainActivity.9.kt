/*
 * Runs the startup update dialog for MainActivity. showStartupUpdateDialog either records a
 * deferred request in updateDialogPending when the activity is not resumed, or builds the dialog,
 * keeps it and its install button and hint view in fields, and brings them up to
 * lastApkUpdateState. Install goes through installStartupUpdate to apkUpdater, while exit, later
 * or cancel either finish the activity or call continueStartup. Alongside sit helpers for opening
 * links, the KPP sign-in dialogs that set pendingOpenKppAfterAuth before launching the profile
 * screen, the notification permission request, a ConnectionMonitor collector held in
 * homeNetworkJob, and a blocking fetch of the maintenance flag.
 */
package com.selnenix.vl

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.selnenix.vl.connectivity.ConnectionMonitor
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows part of the MainActivity class. This part holds the startup update
// dialog, the APK install flow, the notification permission request, the home network
// listener and the fetch of the maintenance flag.
// Used here, declared in other parts:
//   fun continueStartup(savedInstanceState: Bundle?)
//   fun applyApkUpdateState(state: ApkUpdateState)
//   private fun updateActiveDialogForState(state: ApkUpdateState?)
//   private fun clearActiveUpdateDialog()
class MainActivity : AppCompatActivity() {
    /**
     * Records that the update dialog was requested while the activity could not show it; cleared
     * as soon as a call gets past the lifecycle check.
     */
    private var updateDialogPending = false
    private lateinit var apkUpdater: ApkUpdater
    private val notificationPermissionLauncher: ActivityResultLauncher<String>
    private val profileLauncher: ActivityResultLauncher<Intent>
    private var homeNetworkJob: Job? = null
    /**
     * Set true only by the sign-in button of the KPP auth dialog, just before the profile screen
     * is launched; that dialog's other button resets it.
     */
    private var pendingOpenKppAfterAuth = false
    /**
     * The update dialog now on screen, with its install button and hint view in the next two
     * fields so updateActiveDialogForState can change them after creation; the dismiss listener
     * calls clearActiveUpdateDialog.
     */
    private var activeUpdateDialog: AlertDialog? = null
        private var activeUpdateDialogPrimary: TextView? = null
        private var activeUpdateDialogHint: TextView? = null
    /**
     * Read here to bring a new or already showing dialog in line with the latest known update
     * state.
     */
    private var lastApkUpdateState: ApkUpdateState? = null

    private fun isTrustedWebUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        return scheme == "https" && host == "portal.example"
    }

    /**
     * Any exception from startActivity, such as no app handling ACTION_VIEW for the URI, is only
     * logged and nothing else happens.
     */
    private fun openExternalUrl(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            Log.w("Updater", "No external handler for uri=$uri", e)
        }
    }

    private fun showKppAuthRequiredDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_kpp_auth_required, null)
        val primaryBtn = dialogView.findViewById<Button>(R.id.kppAuthDialogPrimaryBtn)
        val secondaryBtn = dialogView.findViewById<Button>(R.id.kppAuthDialogSecondaryBtn)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        primaryBtn.setOnClickListener {
            dialog.dismiss()
            // The flag is set before the launch so it already holds when the profile screen
            // returns.
            pendingOpenKppAfterAuth = true
            profileLauncher.launch(Intent(this, ProfileActivity::class.java))
        }

        secondaryBtn.setOnClickListener {
            dialog.dismiss()
            pendingOpenKppAfterAuth = false
        }

        dialog.show()
        // The window background is cleared after show() so only the inflated layout draws the
        // dialog's frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * A cancelable notice whose only button dismisses it.
     */
    private fun showKppRestrictedDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_kpp_restricted, null)
        val okBtn = dialogView.findViewById<Button>(R.id.kppRestrictedDialogOkBtn)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        okBtn.setOnClickListener { dialog.dismiss() }

        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showStartupUpdateDialog(result: UpdateCheckResult, savedInstanceState: Bundle?) {
        // A dialog cannot be shown on a finishing, destroyed or not yet resumed activity, so the
        // request is only remembered and the method returns.
        if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            updateDialogPending = true
            return
        }
        updateDialogPending = false

        // A second call while a dialog is showing creates no new one; the open dialog is just
        // refreshed with the current state.
        if (activeUpdateDialog?.isShowing == true) {
            updateActiveDialogForState(lastApkUpdateState)
            return
        }

        val isForce = result.force
        val dialogView = layoutInflater.inflate(R.layout.dialog_update, null)
        val kickerView = dialogView.findViewById<TextView>(R.id.updateDialogKicker)
        val titleView = dialogView.findViewById<TextView>(R.id.updateDialogTitle)
        val versionView = dialogView.findViewById<TextView>(R.id.updateDialogVersion)
        val messageView = dialogView.findViewById<TextView>(R.id.updateDialogMessage)
        val notesCard = dialogView.findViewById<View>(R.id.updateDialogNotesCard)
        val changelogLabel = dialogView.findViewById<TextView>(R.id.updateDialogChangelogTitle)
        val changelogView = dialogView.findViewById<TextView>(R.id.updateDialogChangelog)
        val hintView = dialogView.findViewById<TextView>(R.id.updateDialogHint)
        val laterBtn = dialogView.findViewById<TextView>(R.id.updateDialogSecondaryBtn)
        val updateBtn = dialogView.findViewById<TextView>(R.id.updateDialogPrimaryBtn)

        kickerView.text = if (isForce) {
            "Обязательное обновление"
        } else {
            "Обновление"
        }

        titleView.text = if (isForce) "Требуется обновление" else "Доступно обновление"
        versionView.text = if (result.latestVersionName.isNullOrBlank()) {
            "Версия неизвестна"
        } else {
            "Версия ${result.latestVersionName}"
        }
        messageView.text = if (isForce) {
            "Чтобы продолжить работу, установите актуальную версию приложения."
        } else {
            "Новую версию можно скачать сейчас или установить после фоновой загрузки."
        }

        // Lines are trimmed, blank ones dropped, and a leading •, * or - with the spaces after it
        // becomes "• ". For example "- Fix\n\n  *Speed" gives "• Fix" and "• Speed"; lines without
        // a marker stay as they are.
        val notesLines = result.changelog
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { it.replace(Regex("^(•|\\*|-)\\s*"), "• ") }
        // An empty or all-blank changelog hides the notes card, its label and its text.
        if (notesLines.isEmpty()) {
            notesCard.visibility = View.GONE
            changelogLabel.visibility = View.GONE
            changelogView.visibility = View.GONE
        } else {
            notesCard.visibility = View.VISIBLE
            changelogLabel.visibility = View.VISIBLE
            changelogView.visibility = View.VISIBLE
            changelogView.text = notesLines.joinToString("\n")
        }

        hintView.visibility = View.VISIBLE
        hintView.text = if (isForce) {
            "Обязательное обновление. Установка займет меньше минуты."
        } else {
            "Установка займет меньше минуты."
        }

        laterBtn.text = if (isForce) "Выход" else "Позже"
        updateBtn.text = "Установить"

        // In forced mode neither back nor an outside touch closes the dialog, leaving only the two
        // buttons.
        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(!isForce)

        val dialog = builder.create()

        // The install button does not dismiss the dialog, so it stays open while the install is
        // requested.
        updateBtn.setOnClickListener {
            installStartupUpdate(result, isForce, savedInstanceState)
        }

        // Forced: the secondary button closes the activity. Optional: startup goes on without
        // updating.
        laterBtn.setOnClickListener {
            dialog.dismiss()
            if (isForce) finish() else continueStartup(savedInstanceState)
        }

        // Cancel is only possible when not forced and then continues startup just like the later
        // button.
        if (!isForce) {
            dialog.setOnCancelListener {
                continueStartup(savedInstanceState)
            }
        }

        // Every way of closing, including the buttons' dismiss calls, runs
        // clearActiveUpdateDialog.
        dialog.setOnDismissListener {
            clearActiveUpdateDialog()
        }

        dialog.setCanceledOnTouchOutside(!isForce)
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // References are stored only after show() and then synced at once, so the dialog reflects
        // any update state recorded before it opened.
        activeUpdateDialog = dialog
        activeUpdateDialogPrimary = updateBtn
        activeUpdateDialogHint = hintView
        updateActiveDialogForState(lastApkUpdateState)
    }

    private fun installStartupUpdate(result: UpdateCheckResult, isForce: Boolean, savedInstanceState: Bundle?) {
        // Without an APK URL or checksum nothing can be installed: a forced update shows a toast
        // and closes the activity, an optional one just continues startup.
        if (result.apkUrl.isNullOrBlank() || result.sha256.isNullOrBlank()) {
            if (isForce) {
                Toast.makeText(this, "Не удалось подготовить обновление", Toast.LENGTH_LONG).show()
                finish()
            } else {
                continueStartup(savedInstanceState)
            }
            return
        }

        // Any exception from requestInstall becomes an ApkUpdateState.Error, with a fallback text
        // when the exception has no message, and goes to applyApkUpdateState.
        runCatching {
            apkUpdater.requestInstall(result.apkUrl, result.sha256, result.latestVersionCode)
        }.onFailure { error ->
            applyApkUpdateState(ApkUpdateState.Error(error.message ?: "Ошибка обновления"))
        }
    }

    private fun requestPostNotificationsPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions return at once; newer ones are prompted only while it is not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun registerHomeNetworkCallback() {
        // A non-null job makes repeat calls no-ops, so at most one collector runs; it lives in
        // lifecycleScope and so also ends when the activity is destroyed.
        if (homeNetworkJob != null) return
        homeNetworkJob = lifecycleScope.launch {
            var wasAvailable = false
            ConnectionMonitor.get(this@MainActivity).state.collect { state ->
                wasAvailable = state.available
            }
        }
    }

    /**
     * Clearing the field after cancelling lets a later register call start a fresh collector.
     */
    private fun unregisterHomeNetworkCallback() {
        homeNetworkJob?.cancel()
        homeNetworkJob = null
    }

    private fun isNetworkAvailable(): Boolean {
        // Reads the monitor's current state value directly instead of waiting on the flow.
        return ConnectionMonitor.get(this).state.value.available
    }

    /**
     * Returns the force_mobile_maintenance boolean from the config response, or null on failure,
     * timeout, or a missing or non-boolean field. It blocks the calling thread for up to about 3 s
     * to connect plus 3 s to read.
     */
    private fun fetchForceMaintenanceFlag(): Boolean? {
        return try {
            val connection = (URL("https://portal.example/api/mobile-config").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3000
                readTimeout = 3000
                useCaches = false
            }
            // Sends the WebView cookie store's cookies for this URL, if any, so the request
            // carries the same session as the web content.
            CookieManager.getInstance().getCookie("https://portal.example/api/mobile-config")?.let { cookie ->
                connection.setRequestProperty("Cookie", cookie)
            }
            val payload = connection.inputStream.bufferedReader().use { it.readText() }
            // The JSON is not parsed; a case-insensitive regex takes the value, so
            // "force_mobile_maintenance": TRUE gives "true" after lowercasing, while a quoted
            // "true" does not match and yields null.
            val match = Regex("\"force_mobile_maintenance\"\\s*:\\s*(true|false)", RegexOption.IGNORE_CASE)
                .find(payload)
                ?.groupValues
                ?.getOrNull(1)
                ?.lowercase(Locale.ROOT)
            when (match) {
                "true" -> true
                "false" -> false
                else -> null
            }
        } catch (e: Exception) {
            // Any exception, including the one inputStream throws for an HTTP status of 400 or
            // above, gives null, the same as a missing flag.
            null
        }
    }
}
