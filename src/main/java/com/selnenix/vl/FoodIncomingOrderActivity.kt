/*
 * Shows a full-screen prompt for one incoming food order, which can appear over the lock screen,
 * and closes it once the order is settled. onCreate reads the order, organization and user ids
 * from the launching intent, using the stored profile when the user id is missing. If any id is
 * missing it exits early; otherwise it cancels the notification and hands the ids to the view
 * model behind the Compose screen. User actions set a shared mark and stop the ringing service,
 * and view-model events or idle state clear it. Between onStart and onStop, a broadcast receiver
 * closes the screen when the same order is reported changed.
 */
package com.selnenix.vl

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.food_seller.incoming.FoodIncomingOrderEvent
import com.selnenix.vl.food_seller.incoming.FoodIncomingOrderScreen
import com.selnenix.vl.food_seller.incoming.FoodIncomingOrderUiState
import com.selnenix.vl.food_seller.incoming.FoodIncomingOrderViewModel
import kotlinx.coroutines.launch

class FoodIncomingOrderActivity : AppCompatActivity() {
    /**
     * Stays 0 until onCreate assigns it; the receiver and stopRinging both read it.
     */
    private var orderId = 0

    private val resolutionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast with no intent or no order extra compares as 0.
            if ((intent?.getIntExtra(EXTRA_ORDER_ID, 0) ?: 0) == orderId) {
                finish()
            }
        }
    }

    /**
     * Keeps onStart from registering twice and onStop from unregistering a receiver that was never
     * registered, which would throw.
     */
    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        configureLockScreenMode()

        // Negative extras are clamped to 0, so the single <= 0 check below rejects both missing
        // and negative ids.
        orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0)
            .coerceAtLeast(0)
        val organizationId = intent.getIntExtra("food_organization_id", 0)
            .coerceAtLeast(0)
        // A positive extra wins; otherwise the current profile id is used, e.g. profile id 42
        // gives 42, while no profile or a non-positive id gives 0.
        val userId = intent.getIntExtra("food_user_id", 0)
            .takeIf { it > 0 }
            ?: AuthRepositoryImpl(applicationContext)
                .getCurrentProfile()
                ?.id
                ?.toInt()
                ?.takeIf { it > 0 }
            ?: 0
        val notificationId = intent.getIntExtra("food_order_notification_id", 0)
        // Stops ringing for this order and closes before any view model is created.
        if (orderId <= 0 || organizationId <= 0 || userId <= 0) {
            stopRinging()
            finish()
            return
        }

        (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(notificationId)

        // The factory supplies the three ids; ViewModelProvider keeps the same instance across
        // configuration changes.
        val viewModel = ViewModelProvider(
            this,
            FoodIncomingOrderViewModel.Factory(application, userId, organizationId, orderId),
        )[FoodIncomingOrderViewModel::class.java]

        // Every action marks this order before stopping the ringing, so isLocalActionInProgress
        // returns true while the request is pending.
        setContent {
            FoodIncomingOrderScreen(
                viewModel = viewModel,
                onAccept = {
                    markLocalAction(orderId)
                    stopRinging()
                },
                onSnooze = {
                    markLocalAction(orderId)
                    stopRinging()
                },
                onReject = {
                    markLocalAction(orderId)
                    stopRinging()
                },
            )
        }

        // Collects only while started and restarts on each return to the foreground. Every event
        // clears the mark and stops the ringing before the outcome is chosen.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.events.collect { event ->
                    clearLocalAction(orderId)
                    stopRinging()
                    when (event) {
                        FoodIncomingOrderEvent.Accepted -> {
                            // Opens order details with the same three ids, then closes this
                            // prompt.
                            startActivity(
                                Intent(
                                    this@FoodIncomingOrderActivity,
                                    FoodSellerOrderDetailActivity::class.java,
                                )
                                    .putExtra("food_user_id", userId)
                                    .putExtra("food_organization_id", organizationId)
                                    .putExtra("food_seller_order_id", orderId),
                            )
                            finish()
                        }
                        FoodIncomingOrderEvent.Snoozed,
                        FoodIncomingOrderEvent.Rejected,
                        FoodIncomingOrderEvent.ResolvedElsewhere,
                        -> finish()
                    }
                }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Content that is not submitting means no action is pending, so the mark is
                // cleared.
                viewModel.state.collect { state ->
                    if (state is FoodIncomingOrderUiState.Content && !state.isSubmitting) {
                        clearLocalAction(orderId)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!receiverRegistered) {
            // Non-exported, so only broadcasts sent within this app reach it.
            ContextCompat.registerReceiver(
                this,
                resolutionReceiver,
                IntentFilter(ACTION_ORDER_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
    }

    override fun onStop() {
        if (receiverRegistered) {
            unregisterReceiver(resolutionReceiver)
            receiverRegistered = false
        }
        super.onStop()
    }

    private fun stopRinging() {
        // Swallows any exception from startService, such as the platform refusing a start while
        // the app is in the background.
        runCatching {
            startService(
                Intent(this, FoodNewOrderRingingService::class.java).apply {
                    action = "food_order_ringing_stop"
                    putExtra(EXTRA_ORDER_ID, orderId)
                },
            )
        }
    }

    private fun configureLockScreenMode() {
        // API 27 and later have activity methods for this; older versions use the deprecated
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    companion object {
        const val ACTION_ORDER_STATE_CHANGED =
            "com.selnenix.vl.FOOD_ORDER_STATE_CHANGED"
        const val EXTRA_ORDER_ID = "food_order_id"

        // Order for which the user started an action on this screen; reset once the screen settles.
        @Volatile
        private var localActionOrderId: Int = 0

        /**
         * The mark lives in the companion, so it is shared by every instance and readable from
         * outside this screen.
         */
        fun isLocalActionInProgress(orderId: Int): Boolean {
            return localActionOrderId == orderId
        }

        private fun markLocalAction(orderId: Int) {
            localActionOrderId = orderId
        }

        /**
         * Clears only the mark that belongs to this order, so a mark set for a different order is
         * kept.
         */
        private fun clearLocalAction(orderId: Int) {
            if (localActionOrderId == orderId) localActionOrderId = 0
        }
    }
}
