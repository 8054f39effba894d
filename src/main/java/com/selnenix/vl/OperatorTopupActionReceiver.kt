/*
 * Handles the buttons on an operator top-up notification: every action silences the ringing
 * service and dismisses the notification. Only a "take" action for a positive request id claims
 * the request, on a background thread. The result is then handled on the main thread, and the
 * moderation screen always opens for that request.
 */
package com.selnenix.vl

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.selnenix.vl.auth.AuthRepositoryImpl
import kotlin.concurrent.thread

class OperatorTopupActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getStringExtra(EXTRA_ACTION).orEmpty()
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        // Runs before the action check, so mute, take and unknown actions all stop the ringtone.
        stopRinging(context, requestId)
        if (notificationId > 0) {
            runCatching {
                context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
            }
        }

        // A missing request id reads as 0, so it ends here, as do mute and any action other than
        // take.
        if (requestId <= 0 || action == ACTION_MUTE || action != ACTION_TAKE) return

        // Keeps the broadcast alive until finish() is called after the network call.
        val pending = goAsync()
        val appContext = context.applicationContext
        thread {
            // If the call throws, take is null, which is then handled as a failure.
            val take = runCatching {
                AuthRepositoryImpl(appContext).takeAdminOperatorTopup(requestId)
            }.getOrNull()
            val main = Handler(Looper.getMainLooper())
            main.post {
                val intent = Intent(appContext, OperatorTopupModerationActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(EXTRA_REQUEST_ID, requestId)
                }
                // Both branches open the screen; on failure a toast with the server message or a
                // fixed fallback is shown first.
                if (take?.success == true) {
                    runCatching { appContext.startActivity(intent) }
                } else {
                    val message = take?.errorMessage ?: "Не удалось взять заявку. Возможно, её уже взял другой администратор"
                    runCatching { Toast.makeText(appContext, message, Toast.LENGTH_LONG).show() }
                    runCatching { appContext.startActivity(intent) }
                }
                pending.finish()
            }
        }
    }

    private fun stopRinging(context: Context, requestId: Int) {
        val appContext = context.applicationContext
        val stopIntent = Intent(appContext, OperatorTopupRingingService::class.java).apply {
            action = "operator_topup_ringing_stop"
            putExtra(EXTRA_REQUEST_ID, requestId)
        }
        // If startService throws, the service is stopped outright instead.
        runCatching { appContext.startService(stopIntent) }
            .onFailure { runCatching { appContext.stopService(Intent(appContext, OperatorTopupRingingService::class.java)) } }
    }

    companion object {
        const val EXTRA_ACTION = "operator_topup_action"
        const val EXTRA_REQUEST_ID = "operator_topup_request_id"
        const val EXTRA_NOTIFICATION_ID = "operator_topup_notification_id"
        const val ACTION_TAKE = "take"
        const val ACTION_MUTE = "mute"
    }
}
