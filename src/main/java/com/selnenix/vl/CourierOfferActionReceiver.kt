/*
 * Handles accept or decline taps from a courier offer notification. It checks the extras, removes
 * the notification, stops the ringing service and resolves the signed-in courier. It then sends
 * the decision on a worker thread and reports the result with a toast posted to the main looper.
 */
package com.selnenix.vl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.selnenix.vl.auth.AuthRepositoryImpl
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.ranges.coerceAtLeast

class CourierOfferActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.getStringExtra(EXTRA_ACTION)?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        // The action is trimmed and lowercased first, so " Accept" matches. Any other action, or a
        // missing or non-positive request id, is ignored with no feedback.
        if (requestId <= 0 || action != ACTION_ACCEPT && action != ACTION_DECLINE) return

        // The notification is cancelled and the ringing stopped before the sign-in check, so both
        // go away even when the user must sign in again.
        NotificationManagerCompat.from(context).cancel(notificationId)
        val appContext = context.applicationContext
        // Any exception from startService is swallowed, so a failed stop cannot block the accept
        // or decline call.
        runCatching {
            appContext.startService(
                Intent(appContext, CourierIncomingOfferRingingService::class.java).apply {
                    this.action = "courier_offer_ringing_stop"
                }
            )
        }

        // A missing profile or a non-positive id both become 0, which takes the sign-in-required
        // path below.
        val userId = AuthRepositoryImpl(appContext).getCurrentProfile()?.id?.toInt()?.takeIf { it > 0 } ?: 0
        if (userId <= 0) {
            toast(appContext, appContext.getString(R.string.courier_auth_required))
            return
        }

        // The API call runs on a new thread because onReceive runs on the main thread.
        thread {
            runCatching {
                when (action) {
                    ACTION_ACCEPT -> CourierMobileApi.acceptOffer(userId = userId, requestId = requestId)
                    else -> CourierMobileApi.declineOffer(userId = userId, requestId = requestId)
                }
            }.onSuccess {
                val messageRes = if (action == ACTION_ACCEPT) {
                    R.string.courier_offer_action_done_accept
                } else {
                    R.string.courier_offer_action_done_decline
                }
                toast(appContext, appContext.getString(messageRes))
            }.onFailure { throwable ->
                toast(appContext, CourierErrorUi.message(appContext, throwable))
            }
        }
    }

    /**
     * Results arrive on the worker thread, so the toast is posted to the main looper.
     */
    private fun toast(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val EXTRA_ACTION = "courier_offer_action"
        const val EXTRA_REQUEST_ID = "courier_offer_request_id"
        const val EXTRA_NOTIFICATION_ID = "courier_offer_notification_id"
        const val ACTION_ACCEPT = "accept"
        const val ACTION_DECLINE = "decline"
    }
}
