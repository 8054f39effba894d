/*
 * Shows a blocking forced-update dialog for one activity at a time and runs one reused ApkUpdater
 * from its Install button. show fills the layout from AppUpdateGateInfo, then records the dialog
 * and the owner's identity hash; dismissFor and dismiss clear that record, drop the updater and
 * reset its callback. Pressing Install checks the URL, checksum and version code, registers a
 * callback and calls requestInstall. The callback posts every state change to the UI thread, where
 * it sets the button text, enabled flag and hint. Exit closes the whole task.
 */
package com.selnenix.vl

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object AppUpdateDialog {

    private var dialog: AlertDialog? = null
    /**
     * Identity hash of the activity that owns the dialog; 0 means no owner.
     */
    private var ownerHash = 0
    /**
     * Created on the first Install press and reused for retries until dismiss drops it.
     */
    private var updater: ApkUpdater? = null

    fun show(activity: Activity, info: AppUpdateGateInfo) {
        // Showing a dialog on a finishing or destroyed activity would fail, so nothing is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        // MainActivity's own forced update dialog (the startup check) already asks for this update.
        if ((activity as? MainActivity)?.activeUpdateDialog?.isShowing == true) return
        // Repeat calls from the same activity while its dialog is open are ignored; any other
        // dialog is replaced below.
        if (dialog?.isShowing == true && ownerHash == System.identityHashCode(activity)) return
        // This also drops the old updater, so the new dialog gets a fresh ApkUpdater on its first
        // Install press.
        dismiss()

        val content = activity.layoutInflater.inflate(R.layout.dialog_update, null)
        val kicker = content.findViewById<TextView>(R.id.updateDialogKicker)
        val title = content.findViewById<TextView>(R.id.updateDialogTitle)
        val version = content.findViewById<TextView>(R.id.updateDialogVersion)
        val message = content.findViewById<TextView>(R.id.updateDialogMessage)
        val changelogCard = content.findViewById<View>(R.id.updateDialogNotesCard)
        val changelogTitle = content.findViewById<TextView>(R.id.updateDialogChangelogTitle)
        val changelogView = content.findViewById<TextView>(R.id.updateDialogChangelog)
        val hint = content.findViewById<TextView>(R.id.updateDialogHint)
        val cancelBtn = content.findViewById<TextView>(R.id.updateDialogSecondaryBtn)
        val confirmBtn = content.findViewById<TextView>(R.id.updateDialogPrimaryBtn)

        kicker.text = "Обязательное обновление"
        title.text = "Требуется обновление"
        version.text = if (info.latestVersionName.isNotBlank()) {
            "Версия ${info.latestVersionName}"
        } else {
            "Версия неизвестна"
        }
        message.text = if (info.message.isNotBlank()) {
            info.message
        } else {
            "Чтобы продолжить работу, установите актуальную версию приложения."
        }

        // Example: "  - fix\n\n* new" gives ["• fix", "• new"], and lines without a marker stay as
        // they are with no bullet added.
        val prepared = info.changelog
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .map { line -> line.replace(Regex("^(•|\\*|-)\\s*"), "• ") }

        // With no non-blank lines the whole notes block is hidden rather than shown empty.
        if (prepared.isEmpty()) {
            changelogCard.visibility = View.GONE
            changelogView.visibility = View.GONE
            changelogTitle.visibility = View.GONE
        } else {
            changelogCard.visibility = View.VISIBLE
            changelogTitle.visibility = View.VISIBLE
            changelogView.visibility = View.VISIBLE
            changelogView.text = prepared.joinToString("\n")
        }

        hint.visibility = View.VISIBLE
        hint.text = "Обязательное обновление. Установка займёт меньше минуты."
        cancelBtn.text = "Выход"
        confirmBtn.text = "Установить"

        // Back and outside taps can't close it; the only ways out are Install or Exit.
        val alert = AlertDialog.Builder(activity)
            .setView(content)
            .setCancelable(false)
            .create()
            .apply {
                setCanceledOnTouchOutside(false)
            }

        confirmBtn.setOnClickListener { startInstall(activity, info, confirmBtn, hint) }
        // finishAffinity finishes this activity and those below it in the same task.
        cancelBtn.setOnClickListener { activity.finishAffinity() }

        alert.show()
        // The window exists only after show(), so its background can be set only from this point.
        alert.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Stored only after show() returns; dismissFor compares against this hash.
        dialog = alert
        ownerHash = System.identityHashCode(activity)
    }

    fun dismissFor(activity: Activity) {
        // Only the activity that opened the dialog can close it, so teardown of another activity
        // leaves it open.
        if (ownerHash == System.identityHashCode(activity)) {
            dismiss()
        }
    }

    private fun dismiss() {
        // Errors from dismiss are ignored, so the fields below are always cleared.
        try {
            dialog?.dismiss()
        } catch (_: Exception) {
        }
        dialog = null
        ownerHash = 0
        // The callback is reset before the updater is dropped, so this dialog's callback stops
        // receiving state changes.
        updater?.setCallback(null)
        updater = null
    }

    private fun startInstall(
        activity: Activity,
        info: AppUpdateGateInfo,
        confirmBtn: TextView,
        hint: TextView
    ) {
        // Blank strings count as missing; without both a URL and a checksum the user only sees a
        // toast about manual download.
        val apkUrl = info.apkUrl?.takeIf { it.isNotBlank() }
        val apkSha = info.sha256?.takeIf { it.isNotBlank() }
        if (apkUrl == null || apkSha == null) {
            Toast.makeText(
                activity,
                "Скачайте новую версию на updates.example",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A version code of 0 or less is refused before any download starts, because
        // requestInstall is given this value.
        if (info.latestVersionCode <= 0L) {
            Toast.makeText(
                activity,
                "Сервер не передал номер версии обновления",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        Toast.makeText(activity, "Загрузка обновления…", Toast.LENGTH_SHORT).show()
        // A retry after an error reuses the same updater instead of creating a new one.
        val currentUpdater = updater ?: ApkUpdater(
            activity.applicationContext,
            "${activity.packageName}.fileprovider"
        ).also { updater = it }

        // Each press registers a new callback before requestInstall, replacing the one set by the
        // previous press.
        currentUpdater.setCallback(object : ApkUpdater.Callback {
            override fun onStateChanged(state: ApkUpdateState) {
                // State changes may come from any thread, so every view change is posted to the UI
                // thread.
                activity.runOnUiThread {
                    when (state) {
                        is ApkUpdateState.Idle -> {
                            confirmBtn.isEnabled = true
                            confirmBtn.text = "Установить"
                        }
                        is ApkUpdateState.Downloading -> {
                            confirmBtn.isEnabled = false
                            // A value of 42 shows "Скачивание 42%", while null shows the label
                            // with no number.
                            val pct = state.progressPercent
                            confirmBtn.text = if (pct != null) "Скачивание $pct%" else "Скачивание…"
                            hint.text = "Загрузка продолжится при восстановлении сети."
                        }
                        is ApkUpdateState.Verifying -> {
                            confirmBtn.isEnabled = false
                            confirmBtn.text = "Проверка…"
                            hint.text = "Проверяем целостность и версию APK."
                        }
                        is ApkUpdateState.Ready -> {
                            // Pressing again runs startInstall, which calls requestInstall with
                            // the same URL, checksum and version.
                            confirmBtn.isEnabled = true
                            confirmBtn.text = "Установить"
                            hint.text = "Обновление скачано и проверено."
                        }
                        is ApkUpdateState.Installing -> {
                            confirmBtn.isEnabled = false
                            confirmBtn.text = "Открываем установку…"
                        }
                        is ApkUpdateState.Error -> {
                            confirmBtn.isEnabled = true
                            confirmBtn.text = "Повторить"
                            hint.text = "Ошибка обновления: ${state.message}"
                        }
                    }
                }
            }

            // This only shows a toast; the user has to press Install again after granting the
            // permission.
            override fun onNeedPermission() {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        "Разрешите установку из этого источника и вернитесь в приложение",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        // This catches only what requestInstall throws directly, here on the click's UI thread,
        // and shows the same retry state as ApkUpdateState.Error.
        runCatching {
            currentUpdater.requestInstall(
                apkUrl,
                apkSha,
                info.latestVersionCode
            )
        }.onFailure { error ->
            confirmBtn.isEnabled = true
            confirmBtn.text = "Повторить"
            hint.text = "Ошибка обновления: ${error.message ?: "неизвестная ошибка"}"
        }
    }
}
