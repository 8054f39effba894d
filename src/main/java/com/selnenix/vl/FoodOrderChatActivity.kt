/*
 * Reads the user, order, organization, mode and optional focus message from the launch intent, and
 * closes behind an auth dialog when they are unusable. Otherwise it builds a
 * FoodOrderChatViewModel through its factory and shows it in RequestChatScreen. Polling runs only
 * while the activity is resumed.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.courier.chat.components.ChatTheme
import com.selnenix.vl.courier.chat.components.RequestChatScreen
import com.selnenix.vl.food_order_chat.FoodOrderChatViewModel

class FoodOrderChatActivity : AppCompatActivity() {
    /**
     * Stays null when onCreate returns early, hence the safe calls in onResume and onPause.
     */
    private var vm: FoodOrderChatViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val userId = CourierFlowSupport.resolveUserId(this, intent.getIntExtra(EXTRA_USER_ID, 0))
        // Missing extras read as 0, and negatives are clamped to 0, so the check below rejects
        // both.
        val orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0).coerceAtLeast(0)
        val organizationId = intent.getIntExtra(EXTRA_ORGANIZATION_ID, 0).coerceAtLeast(0)
        // A missing or blank mode falls back to "customer".
        val mode = intent.getStringExtra(EXTRA_MODE).orEmpty().ifBlank { "customer" }
        // Zero or negative ids become null, meaning there is no message to focus.
        val focusMessageId = intent.getIntExtra(EXTRA_FOCUS_MESSAGE_ID, 0).takeIf { it > 0 }
        // The seller mode additionally requires an organization.
        if (userId <= 0 || orderId <= 0 || (mode == "seller" && organizationId <= 0)) {
            CourierFlowSupport.showAuthRequiredDialog(this)
            finish()
            return
        }

        val factory = FoodOrderChatViewModel.Factory(
            application,
            userId,
            orderId,
            organizationId,
            mode,
            focusMessageId,
        )
        // The provider keeps one instance per activity across configuration changes, so the
        // factory arguments apply only when it is first created.
        val chatVm = ViewModelProvider(this, factory)[FoodOrderChatViewModel::class.java]
        vm = chatVm

        setContent {
            ChatTheme {
                // The callback closes the chat by finishing the activity.
                RequestChatScreen(
                    chatVm,
                    { finish() },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm?.startPolling()
    }

    override fun onPause() {
        super.onPause()
        vm?.stopPolling()
    }

    companion object {
        const val EXTRA_USER_ID = "food_order_chat_user_id"
        const val EXTRA_ORDER_ID = "food_order_chat_order_id"
        const val EXTRA_ORGANIZATION_ID = "food_order_chat_organization_id"
        const val EXTRA_MODE = "food_order_chat_mode"
        const val EXTRA_FOCUS_MESSAGE_ID = "food_order_chat_focus_message_id"
    }
}
