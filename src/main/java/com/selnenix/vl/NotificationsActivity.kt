/*
 * Hosts the Compose notifications screen: back finishes the activity, and tapping a delivery opens
 * it through customerDeliveryIntent. On every pause it reports RESULT_OK if anything was unread,
 * then marks all notifications read.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.notifications.NotificationsScreen
import com.selnenix.vl.notifications.NotificationsViewModel

class NotificationsActivity : AppCompatActivity() {
    private val viewModel: NotificationsViewModel by viewModels {
        NotificationsViewModel.Factory(application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            HomeTheme {
                NotificationsScreen(
                    vm = viewModel,
                    onBack = {
                        finish()
                    },
                    onOpenDelivery = { deliveryId ->
                        startActivity(customerDeliveryIntent(this, deliveryId))
                    }
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The unread flag is checked before markAllRead runs, so the result reflects the state on
        // leaving. This also runs when a delivery screen is opened on top.
        if (viewModel.hasUnreadToMark) {
            setResult(RESULT_OK)
        }
        viewModel.markAllRead()
    }
}
