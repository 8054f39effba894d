package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import com.selnenix.vl.profile.BalanceHistoryViewModel
import com.selnenix.vl.profile.components.BalanceHistoryScreen
import com.selnenix.vl.profile.components.ProfileTheme

class BalanceHistoryActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key for the displayed total; when it is absent the total is 0.
         */
        const val EXTRA_TOTAL = "extra_total"
    }

    private val viewModel: BalanceHistoryViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // The total is read only here, so a later onNewIntent does not change it.
        val total = intent.getIntExtra(EXTRA_TOTAL, 0)
        handlePaymentDeepLink(intent)

        setContent {
            ProfileTheme {
                val state = viewModel.state
                // The effect is keyed on the message value, so a toast appears only when that
                // value changes, and null shows nothing.
                LaunchedEffect(state.topupMessage) {
                    state.topupMessage?.let {
                        android.widget.Toast.makeText(this@BalanceHistoryActivity, it, android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
                LaunchedEffect(state.operatorMessage) {
                    state.operatorMessage?.let {
                        android.widget.Toast.makeText(this@BalanceHistoryActivity, it, android.widget.Toast.LENGTH_LONG).show()
                    }
                }
                // The top-up entry is offered if either the acquiring path or the operator path is
                // enabled.
                val topupAvailable = state.topupAcquiringEnabled || state.topupOperatorEnabled
                BalanceHistoryScreen(
                    total = total,
                    state = state,
                    onBack = { finish() },
                    onFilterChange = { f, from, to -> viewModel.setFilter(f, from, to) },
                    topupAvailable = topupAvailable,
                    onTopUp = { amount, payMethod -> viewModel.startTopUp(amount, payMethod) },
                    onDismissTopUpResult = { viewModel.dismissResult() },
                    onConfirmPayment = { success, amount -> viewModel.handlePaymentReturn(success, amount) },
                    onCancelPayment = { viewModel.cancelPayment() },
                    onOperatorTopUp = { amount -> viewModel.startOperatorTopup(amount) },
                    onOperatorTransferVerify = { viewModel.claimOperatorTransfer() },
                    onOperatorTransferCancel = { viewModel.cancelOperatorTransfer() },
                    onOperatorClaimedEnd = { viewModel.dismissOperatorClaimed() },
                    onResumeOperatorTransfer = { req -> viewModel.resumeOperatorTransfer(req) },
                    onCancelOperatorRequest = { req -> viewModel.cancelOperatorRequest(req) },
                    onRefreshOperatorRequests = { viewModel.refreshOperatorRequests() },
                    onOpenTopUpDeliveryPdf = { path ->
                        startActivity(com.selnenix.vl.customerDeliveryIntent(this, path))
                    },
                    onOpenSupportChat = {
                        startActivity(
                            Intent(this, MainActivity::class.java).apply {
                                // With both flags, an existing MainActivity is reused and any
                                // activities above it, including this one, are finished.
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                putExtra("nav_target", "support")
                            },
                        )
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this link rather than the
        // launch one.
        setIntent(intent)
        handlePaymentDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate.
        viewModel.refreshTopupAvailability()
        viewModel.pollPendingTopup()
        viewModel.refreshOperatorRequests()
    }

    private fun handlePaymentDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Any other URI is ignored.
        if (uri.scheme != "kupol" || uri.host != "payment") return
        val seg = uri.pathSegments
        val action = seg.getOrNull(0)?.lowercase() ?: return
        val amount = seg.getOrNull(1)?.toIntOrNull() ?: 0
        when (action) {
            "success" -> viewModel.handlePaymentReturn(true, amount)
            "fail" -> viewModel.handlePaymentReturn(false, amount)
        }
    }
}
