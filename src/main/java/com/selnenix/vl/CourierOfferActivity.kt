/*
 * Shows one courier offer. It reads user, request, timeout and expiry from the launch intent,
 * builds a CourierOfferViewModel from them and renders its uiState in Compose. Accept and reject
 * go to viewModel.act. One-shot events from the view model either open the courier cabinet in
 * MainActivity or close this screen. When the screen is opened from a push, it can appear over the
 * lock screen and turn the display on.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.offer.CourierOfferViewModel
import com.selnenix.vl.courier.offer.components.CourierOfferScreen
import kotlinx.coroutines.launch

class CourierOfferActivity : AppCompatActivity() {

    private var userId: Int = 0
    private var requestId: Int = 0
    private var openedFromPush: Boolean = false
    private lateinit var viewModel: CourierOfferViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The explicit extra defaults to 0 when absent, and CourierFlowSupport decides the final
        // id.
        userId = CourierFlowSupport.resolveUserId(
            activity = this,
            explicitUserId = intent.getIntExtra(EXTRA_USER_ID, 0),
        )
        // A negative or missing request id becomes 0, which later skips load().
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0).coerceAtLeast(0)
        openedFromPush = intent.getBooleanExtra(EXTRA_FROM_PUSH, false)
        // The push timeout defaults to 60 and is clamped to 15..300 seconds, so 5 becomes 15 and
        // 600 becomes 300.
        val initialTimeoutSeconds = intent.getIntExtra(EXTRA_OFFER_TIMEOUT_SECONDS, 60)
            .coerceIn(15, 300)
        // An empty or whitespace-only expiry becomes null rather than an empty string.
        val initialExpiresAt = intent.getStringExtra(EXTRA_OFFER_EXPIRES_AT)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        // This must run after openedFromPush is read, because it returns early when the flag is
        // false.
        configureLockScreenMode()

        // ViewModelProvider returns the existing instance after a configuration change, so these
        // factory arguments only take effect on first creation.
        viewModel = ViewModelProvider(
            this,
            CourierOfferViewModel.Factory(
                application = application,
                userId = userId,
                requestId = requestId,
                openedFromPush = openedFromPush,
                pushOfferTimeoutSeconds = initialTimeoutSeconds,
                pushOfferExpiresAt = initialExpiresAt,
            ),
        ).get(CourierOfferViewModel::class.java)

        observeEvents()
        // Without both ids positive, nothing is loaded and the screen shows the view model's
        // initial state.
        if (userId > 0 && requestId > 0) {
            viewModel.load()
        }

        setContent {
            CourierCabinetTheme {
                val uiState by viewModel.uiState.collectAsState()
                CourierOfferScreen(
                    uiState = uiState,
                    requestId = requestId,
                    onBack = { finish() },
                    onAccept = { viewModel.act(accept = true) },
                    onReject = { viewModel.act(accept = false) },
                    onOpenCurrentJob = { openCurrentJob() },
                )
            }
        }
    }

    private fun observeEvents() {
        lifecycleScope.launch {
            // Events are collected only while the activity is at least STARTED. Collection stops
            // when it is stopped and restarts on the next start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    when (event) {
                        is CourierOfferViewModel.OfferEvent.NavigateToJob -> {
                            // The job screen is opened first and the offer is then finished, so
                            // the offer does not stay in the back stack.
                            openCurrentJob()
                            finish()
                        }
                        is CourierOfferViewModel.OfferEvent.AutoClose -> {
                            // This guard keeps an AutoClose from finishing an activity that is
                            // already closing.
                            if (!isFinishing && !isDestroyed) {
                                finish()
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openCurrentJob() {
        // CLEAR_TOP with SINGLE_TOP removes activities above an existing MainActivity in the task
        // and hands it these extras instead of stacking a new copy.
        startActivity(
            android.content.Intent(this, MainActivity::class.java)
                .addFlags(
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
                .putExtra("nav_target", "courier_cabinet")
                .putExtra("nav_user_id", userId)
                .putExtra("nav_open_job", true)
                .putExtra("nav_request_id", requestId),
        )
    }

    private fun configureLockScreenMode() {
        if (!openedFromPush) return
        // API 27 and later use the activity methods. Older versions fall back to window flags, and
        // only that path also keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            return
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
    }

    companion object {
        const val EXTRA_USER_ID = "courier_user_id"
        const val EXTRA_REQUEST_ID = "courier_request_id"
        const val EXTRA_FROM_PUSH = "courier_offer_from_push"
        const val EXTRA_OFFER_TIMEOUT_SECONDS = "courier_offer_timeout_seconds"
        const val EXTRA_OFFER_EXPIRES_AT = "courier_offer_expires_at"
    }
}
