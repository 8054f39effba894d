/*
 * Full-screen activity for an incoming errand offer that can appear over the lock screen and wake
 * the display. onCreate reads the offer extras and clamps them, clears the notification that
 * launched it, and closes at once when there is no usable errand id. Otherwise it builds the view
 * model from those values and renders the Compose screen. Every exit path sends a stop request to
 * the ringing service: an invalid id, opening details, dismissing, expiry, and onDestroy while
 * finishing.
 */
package com.selnenix.vl.errands

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selnenix.vl.MainActivity
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.errands.components.ErrandIncomingOfferScreen
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class ErrandIncomingOfferActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ERRAND_ID = "errand_offer_errand_id"
        const val EXTRA_OFFER_TIMEOUT_SECONDS = "errand_offer_timeout_seconds"
        const val EXTRA_OFFER_EXPIRES_AT = "errand_offer_expires_at"
        const val EXTRA_NOTIFICATION_ID = "errand_offer_notification_id"
        const val EXTRA_TITLE = "errand_offer_title"
        const val EXTRA_BODY = "errand_offer_body"

        private const val EXPIRY_FINISH_DELAY_MS = 1_200L
    }

    /**
     * Set once so expiry is acted on a single time, because collection restarts on each return to
     * STARTED and may see an expired state again.
     */
    private var expiredHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        configureLockScreenMode()

        // A missing or negative id becomes 0, which the check below treats as invalid.
        val errandId = intent.getIntExtra(EXTRA_ERRAND_ID, 0).coerceAtLeast(0)
        // Defaults to 60 when absent, and is clamped so that 5 becomes 15 and 600 becomes 300.
        val timeoutSeconds = intent.getIntExtra(EXTRA_OFFER_TIMEOUT_SECONDS, 60).coerceIn(15, 300)
        val offerExpiresAt = intent.getStringExtra(EXTRA_OFFER_EXPIRES_AT)?.trim()?.takeIf { it.isNotBlank() }
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val title = intent.getStringExtra(EXTRA_TITLE)?.trim()?.takeIf { it.isNotBlank() }
        val body = intent.getStringExtra(EXTRA_BODY)?.trim().orEmpty()

        // Runs before the id check, so the notification is cleared even when the activity closes
        // immediately.
        cancelSourceNotification(notificationId)

        if (errandId <= 0) {
            stopRingingService()
            finish()
            return
        }

        // Falls back to 0 when there is no profile or the id is not positive, and is only
        // forwarded to MainActivity.
        val userId = AuthRepositoryImpl(applicationContext).getCurrentProfile()?.id?.toInt()?.takeIf { it > 0 } ?: 0

        // ViewModelProvider returns the retained instance across configuration changes, so these
        // factory arguments only take effect on first creation.
        val vm: ErrandIncomingOfferViewModel = ViewModelProvider(
            this,
            ErrandIncomingOfferViewModel.Factory(
                application = application,
                errandId = errandId,
                timeoutSeconds = timeoutSeconds,
                expiresAtIso = offerExpiresAt,
                fallbackTitle = title,
                fallbackBody = body
            )
        )[ErrandIncomingOfferViewModel::class.java]

        setContent {
            // Opening details uses CLEAR_TOP and SINGLE_TOP, so a MainActivity already in the task
            // receives the navigation extras instead of a new instance being stacked.
            ErrandIncomingOfferScreen(
                vm = vm,
                onOpenDetails = { openErrandId ->
                    stopRingingService()
                    startActivity(
                        Intent(this, MainActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            )
                            .putExtra("nav_target", "errands")
                            .putExtra("nav_courier_mode", true)
                            .putExtra("nav_errand_id", openErrandId)
                            .putExtra("nav_user_id", userId)
                    )
                    finish()
                },
                onDismiss = {
                    stopRingingService()
                    finish()
                }
            )
        }

        observeExpiry(vm)
    }

    override fun onDestroy() {
        // Checking isFinishing keeps the ringing alive when the activity is only being recreated.
        if (isFinishing) {
            stopRingingService()
        }
        super.onDestroy()
    }

    private fun observeExpiry(vm: ErrandIncomingOfferViewModel) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Comparing only isExpired means other state changes do not re-enter the collect
                // block.
                vm.state
                    .distinctUntilChanged { a, b -> a.isExpired == b.isExpired }
                    .collect { state ->
                        if (state.isExpired && !expiredHandled) {
                            expiredHandled = true
                            stopRingingService()
                            // Finishing 1.2 s later leaves the expired state visible briefly; the
                            // runnable rechecks, since the user may already have closed the
                            // screen.
                            window.decorView.postDelayed(
                                {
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
        // API 27 and later use the activity methods, while older versions use the deprecated
        // window flags, which additionally keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            return
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
    }

    private fun cancelSourceNotification(notificationId: Int) {
        // Zero, the default when the extra is absent, or a negative id skips cancelling.
        if (notificationId <= 0) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
        nm.cancel(notificationId)
    }

    private fun stopRingingService() {
        // Any exception from startService is swallowed, so the caller still goes on to finish.
        runCatching {
            val intent = Intent(this, ErrandIncomingOfferRingingService::class.java).apply {
                action = "errand_offer_ringing_stop"
            }
            startService(intent)
        }
    }
}
