package com.selnenix.vl

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.courier.CourierIncomingOfferViewModel
import com.selnenix.vl.courier.OfferActionResult
import com.selnenix.vl.courier.components.CourierIncomingOfferScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class CourierIncomingOfferActivity : AppCompatActivity() {

    /**
     * This flag is not saved, so a recreated activity starts with false.
     */
    private var expiredHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        configureLockScreenMode()

        val requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        // A missing extra gives 60, and any value is clamped to 15..300. For example, 5 becomes 15
        // and 600 becomes 300.
        val timeoutSeconds = intent.getIntExtra(EXTRA_OFFER_TIMEOUT_SECONDS, 60).coerceIn(15, 300)
        val expiresAt = intent.getStringExtra(EXTRA_OFFER_EXPIRES_AT)?.trim()?.takeIf { it.isNotBlank() }
        val sourceNotificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val title = intent.getStringExtra(EXTRA_TITLE)?.trim()?.takeIf { it.isNotBlank() }
        val body = intent.getStringExtra(EXTRA_BODY)?.trim().orEmpty()
        val deliveryId = intent.getStringExtra(EXTRA_DELIVERY_ID)?.trim()?.takeIf { it.isNotBlank() }
        val receiptToken = intent.getStringExtra(EXTRA_RECEIPT_TOKEN)?.trim()?.takeIf { it.isNotBlank() }

        // This runs before the requestId check, so even a rejected launch clears its source
        // notification.
        cancelSourceNotification(sourceNotificationId)

        // A missing request id reads as 0, so there is no offer to show. Ringing is stopped and
        // the activity closes without reporting it opened.
        if (requestId <= 0) {
            stopRingingService()
            finish()
            return
        }
        CourierPushReceiptReporter.report(
            context = this,
            deliveryId = deliveryId,
            receiptToken = receiptToken,
            stage = "offer_opened"
        )

        val authRepository = AuthRepositoryImpl(applicationContext)
        // With no profile, or a non-positive id, the view model and navigation get 0 as userId.
        val currentUserId = authRepository.getCurrentProfile()?.id?.toInt()?.takeIf { it > 0 } ?: 0

        val factory = CourierIncomingOfferViewModel.Factory(
            application = application,
            userId = currentUserId,
            requestId = requestId,
            timeoutSeconds = timeoutSeconds,
            expiresAtIso = expiresAt,
            fallbackTitle = title,
            fallbackBody = body
        )
        val vm = ViewModelProvider(this, factory)[CourierIncomingOfferViewModel::class.java]

        setContent {
            CourierIncomingOfferScreen(
                vm = vm,
                onAccept = {
                    stopRingingService()
                    vm.accept()
                },
                onDecline = {
                    stopRingingService()
                    vm.decline()
                }
            )
        }

        observeActions(vm, currentUserId, requestId)
        observeExpiry(vm)
    }

    override fun onDestroy() {
        // Ringing is stopped only when the activity is really closing, not when a configuration
        // change recreates it.
        if (isFinishing) {
            stopRingingService()
        }
        super.onDestroy()
    }

    private fun observeActions(vm: CourierIncomingOfferViewModel, userId: Int, requestId: Int) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.events.collect { action ->
                    stopRingingService()
                    when (action) {
                        is OfferActionResult.AcceptedNavigateToJob -> {
                            val into = Intent(this@CourierIncomingOfferActivity, MainActivity::class.java)
                            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of
                            // stacking a new one.
                            into.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            into.putExtra("nav_target", "courier_cabinet")
                            into.putExtra("nav_user_id", userId)
                            into.putExtra("nav_open_job", true)
                            into.putExtra("nav_request_id", requestId)
                            startActivity(into)
                            finish()
                        }

                        OfferActionResult.Declined -> {
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun observeExpiry(vm: CourierIncomingOfferViewModel) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state
                    .distinctUntilChanged { old, new -> old.isExpired == new.isExpired }
                    .collect { state ->
                        if (state.isExpired && !expiredHandled) {
                            expiredHandled = true
                            stopRingingService()
                            // The 1200 ms delay keeps the expired state on screen briefly before
                            // the activity closes.
                            window.decorView.postDelayed(
                                {
                                    // The delayed finish may fire after accept or decline has
                                    // already closed the activity, so it is skipped then.
                                    if (!isFinishing && !isDestroyed) {
                                        finish()
                                    }
                                },
                                EXPIRY_FINISH_DELAY_MS
                            )
                        }
                    }
            }
        }
    }

    private fun configureLockScreenMode() {
        // From API 27 the activity methods replace the deprecated window flags. Only the older
        // path also keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    private fun cancelSourceNotification(notificationId: Int) {
        // 0 means the extra was missing.
        if (notificationId <= 0) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.cancel(notificationId)
    }

    private fun stopRingingService() {
        // startService failures are swallowed, so stopping the ringing can never crash closing the
        // offer.
        runCatching {
            val intent = Intent(this, CourierIncomingOfferRingingService::class.java).apply {
                action = "courier_offer_ringing_stop"
            }
            startService(intent)
        }
    }

    companion object {
        const val EXTRA_REQUEST_ID = "courier_request_id"
        const val EXTRA_OFFER_TIMEOUT_SECONDS = "courier_offer_timeout_seconds"
        const val EXTRA_OFFER_EXPIRES_AT = "courier_offer_expires_at"
        const val EXTRA_NOTIFICATION_ID = "courier_offer_notification_id"
        const val EXTRA_TITLE = "courier_offer_title"
        const val EXTRA_BODY = "courier_offer_body"
        const val EXTRA_DELIVERY_ID = "courier_push_delivery_id"
        const val EXTRA_RECEIPT_TOKEN = "courier_push_receipt_token"
        private const val EXPIRY_FINISH_DELAY_MS = 1200L
    }
}
