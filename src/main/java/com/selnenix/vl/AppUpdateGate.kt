package com.selnenix.vl

import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Holds the first app-update requirement reported by the server and shows it through a presenter
 * callback on the main thread.
 */
object AppUpdateGate {
    @Volatile
    var pending: AppUpdateGateInfo? = null
        private set

    @Volatile
    private var presenter: (() -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * When a presenter binds after a 426 has already arrived, it is invoked at once.
     */
    fun bindPresenter(callback: (() -> Unit)?) {
        presenter = callback
        if (callback != null && pending != null) {
            // The presenter is read when the posted task runs, so unbinding before then drops the
            // call.
            mainHandler.post { presenter?.invoke() }
        }
    }

    fun maybeTrigger(code: Int, rawBody: String?): Boolean {
        // 426 Upgrade Required: the server rejects this app version.
        if (code != 426) return false
        // Only the first 426 body is parsed; later ones keep the stored info but still notify the
        // presenter.
        if (pending == null) pending = parse(rawBody)
        mainHandler.post { presenter?.invoke() }
        return true
    }

    /**
     * A blank or malformed body gives the default message, empty strings, code 0 and a null apkUrl
     * and sha256.
     */
    private fun parse(rawBody: String?): AppUpdateGateInfo {
        val json = try {
            if (rawBody.isNullOrBlank()) null else JSONObject(rawBody)
        } catch (e: Exception) {
            null
        }
        val message = json?.optString("message").orEmpty().ifBlank { "Необходимо обновить приложение" }
        return AppUpdateGateInfo(
            message = message,
            latestVersionName = json?.optString("latestVersionName").orEmpty(),
            latestVersionCode = json?.optLong("latestVersionCode") ?: 0L,
            apkUrl = json?.optString("apkUrl").orEmpty().ifBlank { null },
            sha256 = json?.optString("sha256").orEmpty().ifBlank { null },
            changelog = json?.optString("changelog").orEmpty(),
        )
    }
}
